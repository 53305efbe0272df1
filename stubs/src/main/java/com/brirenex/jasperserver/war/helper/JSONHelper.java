/*
 * Stand-in for the JSON helper of the host's web actions (the type UserManagerAction.getJsonHelper() returns),
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Builds the JSON error answers of the AJAX actions.
 */
package com.brirenex.jasperserver.war.helper;

import org.json.JSONObject;

public class JSONHelper {

    public JSONObject createUnexpectedExceptionJson(String uri, String message, String description) {
        JSONObject exception = new JSONObject();
        exception.put("uri", uri);
        exception.put("message", message);
        exception.put("description", description);
        return exception;
    }

    public String createErrorResponseModel(JSONObject exceptionJson) {
        JSONObject response = new JSONObject();
        response.put("status", "error");
        response.put("data", exceptionJson);
        return response.toString();
    }
}
