/*
 * Stand-in for com.brirenex.jasperserver.ws.authority.WSUser,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.authority;

import java.io.Serializable;

public class WSUser implements Serializable {

    private String username;

    private String tenantId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
