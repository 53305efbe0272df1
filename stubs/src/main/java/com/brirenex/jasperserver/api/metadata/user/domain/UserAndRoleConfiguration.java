/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

public class UserAndRoleConfiguration {

    private String userNameSeparator;

    public String getUserNameSeparator() {
        return userNameSeparator;
    }

    public void setUserNameSeparator(String userNameSeparator) {
        this.userNameSeparator = userNameSeparator;
    }
}
