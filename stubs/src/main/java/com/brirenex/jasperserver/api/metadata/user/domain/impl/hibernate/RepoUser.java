/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate;

import java.io.Serializable;

public class RepoUser implements Serializable {

    private long id;
    private String username;
    private boolean enabled;
    private RepoTenant tenant;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RepoTenant getTenant() {
        return tenant;
    }

    public void setTenant(RepoTenant tenant) {
        this.tenant = tenant;
    }
}
