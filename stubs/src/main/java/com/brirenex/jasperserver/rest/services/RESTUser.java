/*
 * Stand-in for com.brirenex.jasperserver.rest.services.RESTUser,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The legacy REST user resource (/rest/user/{name}): GET finds, PUT creates, POST updates and DELETE removes users
 * through the user and role service (bean userAndRoleManagementService); users travel as <user> XML.
 */
package com.brirenex.jasperserver.rest.services;

import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.rest.RESTAbstractService;
import com.brirenex.jasperserver.ws.authority.WSUser;
import com.brirenex.jasperserver.ws.authority.WSUserSearchCriteria;
import com.brirenex.jasperserver.ws.axis2.authority.UserAndRoleManagementServiceImpl;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.springframework.security.core.userdetails.UserDetails;

public class RESTUser extends RESTAbstractService {

    @Resource(name = "userAndRoleManagementService")
    private UserAndRoleManagementServiceImpl userAndRoleManagementService;

    protected WSUser fillUserDetails(WSUser user) {
        return user;
    }

    protected Boolean isUserNameValid(String userName, WSUser user) {
        return userName != null && user != null && userName.equals(user.getUsername());
    }

    protected boolean isLoggedInUser(UserDetails currentlyLoggedUser, WSUser userToDelete) {
        return currentlyLoggedUser.getUsername().equals(userToDelete.getUsername());
    }

    /**
     * The users the last step of the path searches for, as <userList>.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        WSUser[] users = userAndRoleManagementService.findUsers(
                restUtils.getWSUserSearchCriteria(restUtils.extractResourceName(req.getPathInfo())));
        try {
            StringWriter body = new StringWriter();
            body.append("<userList>");
            for (WSUser user : users) {
                restUtils.getMarshaller(WSUser.class).marshal(user, body);
            }
            body.append("</userList>");
            restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, body.toString());
        } catch (JAXBException e) {
            throw new ServiceException(e.getLocalizedMessage());
        }
    }

    /**
     * Creates the user of the body; 201.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        userAndRoleManagementService.putUser(fillUserDetails(readUser(req)));
        restUtils.setStatusAndBody(HttpServletResponse.SC_CREATED, resp, "");
    }

    /**
     * Updates the user the path names with the body, which must be that user.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        WSUser user = readUser(req);
        if (!isUserNameValid(restUtils.extractResourceName(req.getPathInfo()), user)) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request");
        }
        userAndRoleManagementService.putUser(fillUserDetails(user));
        restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, "");
    }

    /**
     * Removes the user the path names; the signed-in user cannot remove itself.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        WSUserSearchCriteria criteria = restUtils.getWSUserSearchCriteria(restUtils.extractResourceName(req.getPathInfo()));
        for (WSUser user : userAndRoleManagementService.findUsers(criteria)) {
            if (user.getUsername().equals(criteria.getName())) {
                if (isLoggedInUser(restUtils.getCurrentlyLoggedUserDetails(), user)) {
                    throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "a user can not delete itself");
                }
                userAndRoleManagementService.deleteUser(user);
                restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, "");
                return;
            }
        }
        throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "user " + criteria.getName() + " could not be found");
    }

    private WSUser readUser(HttpServletRequest req) throws ServiceException {
        try {
            return (WSUser) restUtils.unmarshal(WSUser.class, req.getInputStream());
        } catch (IOException | JAXBException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request user descriptor");
        }
    }
}
