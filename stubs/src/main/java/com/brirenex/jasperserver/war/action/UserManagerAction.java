/*
 * Stand-in for com.brirenex.jasperserver.war.action.UserManagerAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The user manager flow's calls: list the users of an organization, update one; an unexpected failure answers
 * through createUnexpectedExceptionResponseModel.
 */
package com.brirenex.jasperserver.war.action;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.MessageSource;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.war.helper.JSONHelper;

public class UserManagerAction extends MultiAction {

    /** The request attribute the page's calls answer in. */
    public static final String AJAX_RESPONSE_MODEL = "ajaxResponseModel";

    private MessageSource messages;
    private JSONHelper jsonHelper = new JSONHelper();
    private MTUserAuthorityService userService;

    /**
     * The users of the organization named by the request parameter "tenantId" whose name holds "text" (all
     * without one), as a JSON list of userName, fullName and enabled.
     */
    public Event getUsers(RequestContext context) throws Exception {
        try {
            ParameterMap parameters = context.getRequestParameters();
            JSONArray users = new JSONArray();
            for (User user : userService.getTenantUsers(null, Collections.singleton(parameters.get("tenantId")),
                    parameters.get("text"))) {
                users.put(new JSONObject().put("userName", user.getUsername()).put("fullName", user.getFullName())
                        .put("enabled", user.isEnabled()));
            }
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, new JSONObject().put("status", "OK").put("data", users).toString());
        } catch (Exception e) {
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, createUnexpectedExceptionResponseModel(e));
        }
        return success();
    }

    /**
     * Stores the full name and the enabled flag given for the user "userName" of the organization "tenantId".
     */
    public Event updateUser(RequestContext context) throws Exception {
        try {
            ParameterMap parameters = context.getRequestParameters();
            User user = userService.getUser(null, parameters.get("userName"), parameters.get("tenantId"));
            if (user == null) {
                throw new JSException("jsexception.user.not.found", new Object[] {parameters.get("userName")});
            }
            user.setFullName(parameters.get("fullName", user.getFullName()));
            user.setEnabled(parameters.getBoolean("enabled", user.isEnabled()));
            userService.putUser(null, user);
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, new JSONObject().put("status", "OK").toString());
        } catch (Exception e) {
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, createUnexpectedExceptionResponseModel(e));
        }
        return success();
    }

    /**
     * The JSON answer of an AJAX call that failed with an unexpected exception.
     */
    protected String createUnexpectedExceptionResponseModel(Exception unexpectedException) throws Exception {
        String message = unexpectedException.getMessage();
        return jsonHelper.createErrorResponseModel(jsonHelper.createUnexpectedExceptionJson("", message, message));
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public JSONHelper getJsonHelper() {
        return jsonHelper;
    }

    public void setJsonHelper(JSONHelper jsonHelper) {
        this.jsonHelper = jsonHelper;
    }

    public MTUserAuthorityService getUserService() {
        return userService;
    }

    public void setUserService(MTUserAuthorityService userService) {
        this.userService = userService;
    }
}
