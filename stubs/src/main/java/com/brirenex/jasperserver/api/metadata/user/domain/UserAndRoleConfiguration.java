/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;

/**
 * The host's configuration bean (configurationBean) carries the repository's settings as well.
 */
public class UserAndRoleConfiguration extends RepositoryConfiguration {

    private String userNameSeparator;

    public String getUserNameSeparator() {
        return userNameSeparator;
    }

    public void setUserNameSeparator(String userNameSeparator) {
        this.userNameSeparator = userNameSeparator;
    }
}
