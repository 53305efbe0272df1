/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

public interface SecurityContextProvider {

    User getContextUser();

    String getContextUsername();

    void setAuthenticatedUser(String username);

    void revertAuthenticatedUser();

    UserAuthorityService getUserAuthorityService();
}
