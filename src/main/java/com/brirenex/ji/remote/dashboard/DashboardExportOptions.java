/*
 * Mutable bean that carries the local port, the context path, the owning user and a
 * keep-executions flag for a dashboard export.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

import org.springframework.security.core.context.SecurityContextHolder;

public class DashboardExportOptions {
    private Integer localPort;
    private String localContext;
    private User owner;
    /**
     * No constructor sets this, so it stays false unless the setter turns it on.
     */
    private boolean keepReportExecutions;


    public DashboardExportOptions() {
    }

    /**
     * Takes the owner from the current thread's Spring Security authentication, so the caller must
     * run with an authenticated context whose principal is a User. Otherwise the cast throws, or a
     * null authentication throws NullPointerException.
     */
    public DashboardExportOptions(Integer localPort, String localContext) {
        this(localPort, localContext, (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
    }

    public DashboardExportOptions(Integer localPort, String localContext, User owner) {
        this.localPort = localPort;
        this.localContext = localContext;
        this.owner = owner;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public String getLocalContext() {
        return localContext;
    }

    public void setLocalContext(String localContext) {
        this.localContext = localContext;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public boolean isKeepReportExecutions() {
        return keepReportExecutions;
    }

    public void setKeepReportExecutions(boolean keepReportExecutions) {
        this.keepReportExecutions = keepReportExecutions;
    }
}
