/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.impl.ExternalUserService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

public interface ExternalUserService {

    void makeUserLoggedIn(User user);
}
