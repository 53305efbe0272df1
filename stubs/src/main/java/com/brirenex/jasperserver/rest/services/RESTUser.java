/*
 * Stand-in for com.brirenex.jasperserver.rest.services.RESTUser,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.rest.services;

import com.brirenex.jasperserver.rest.RESTAbstractService;
import com.brirenex.jasperserver.ws.authority.WSUser;

import org.springframework.security.core.userdetails.UserDetails;

public class RESTUser extends RESTAbstractService {

    protected WSUser fillUserDetails(WSUser user) {
        return user;
    }

    protected Boolean isUserNameValid(String userName, WSUser user) {
        return userName != null && user != null && userName.equals(user.getUsername());
    }

    protected boolean isLoggedInUser(UserDetails currentlyLoggedUser, WSUser userToDelete) {
        return currentlyLoggedUser.getUsername().equals(userToDelete.getUsername());
    }
}
