/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.domain.impl;

import java.util.Map;
import java.util.UUID;

import com.brirenex.jasperserver.api.engine.common.domain.Request;

import net.sf.jasperreports.engine.ReportContext;

public abstract class ReportUnitRequestBase implements Request {

    private final String id = UUID.randomUUID().toString();
    private Map reportParameters;
    private ReportContext reportContext;
    private boolean asynchronous;
    private boolean createAuditEvent;
    private long startTime;

    protected ReportUnitRequestBase(Map reportParameters) {
        this.reportParameters = reportParameters;
    }

    public String getId() {
        return id;
    }

    public Map getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(Map reportParameters) {
        this.reportParameters = reportParameters;
    }

    public ReportContext getReportContext() {
        return reportContext;
    }

    public void setReportContext(ReportContext reportContext) {
        this.reportContext = reportContext;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    public boolean isCreateAuditEvent() {
        return createAuditEvent;
    }

    public void setCreateAuditEvent(boolean createAuditEvent) {
        this.createAuditEvent = createAuditEvent;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
