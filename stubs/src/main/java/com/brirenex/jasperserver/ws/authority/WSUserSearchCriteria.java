/*
 * Stand-in for com.brirenex.jasperserver.ws.authority.WSUserSearchCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.authority;

import java.io.Serializable;

public class WSUserSearchCriteria implements Serializable {

    private String name;

    private String tenantId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
