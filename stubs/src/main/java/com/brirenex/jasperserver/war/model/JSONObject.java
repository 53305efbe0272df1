/*
 * Stand-in for com.brirenex.jasperserver.war.model.JSONObject,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.model;

public interface JSONObject {

    String toJSONString();
}
