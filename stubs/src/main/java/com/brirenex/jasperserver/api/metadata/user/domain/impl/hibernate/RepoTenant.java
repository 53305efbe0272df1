/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoTenant,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate;

import java.io.Serializable;

public class RepoTenant implements Serializable {

    private long id;
    private String tenantId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
