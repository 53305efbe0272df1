/*
 * Stand-in for com.brirenex.jasperserver.search.common.RoleAccess,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.common;

/**
 * A role that may see a search result.
 */
public class RoleAccess {
    private String roleName;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
