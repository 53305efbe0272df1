/*
 * Stand-in for com.brirenex.jasperserver.war.common.HeartbeatCall,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeartbeatCall {

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }
}
