/*
 * Stand-in for com.brirenex.jasperserver.api.common.properties.PropertyChanger,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.properties;

import java.util.Map;

public interface PropertyChanger {

    void setProperty(String key, String value);

    String getProperty(String key);

    Map<String, String> getProperties();
}
