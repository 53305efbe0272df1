/*
 * Stand-in for com.brirenex.jasperserver.api.security.SystemLoggedInUserStorage,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.security;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

public interface SystemLoggedInUserStorage {

    User storeUserWithRandomPassword(String username);

    void removeUser(String username, String password);
}
