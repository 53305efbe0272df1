/*
 * Stand-in for com.brirenex.jasperserver.war.action.UserManagerAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.context.MessageSource;
import org.springframework.webflow.action.MultiAction;

import com.brirenex.jasperserver.war.helper.JSONHelper;

public class UserManagerAction extends MultiAction {

    private MessageSource messages;
    private JSONHelper jsonHelper = new JSONHelper();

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
}
