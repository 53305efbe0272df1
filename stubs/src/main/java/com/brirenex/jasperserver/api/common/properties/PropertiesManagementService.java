/*
 * Stand-in for com.brirenex.jasperserver.api.common.properties.PropertiesManagementService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.properties;

import java.util.Set;

public interface PropertiesManagementService {

    String getProperty(String key);

    void setProperty(String key, String value);

    void saveProperties();

    void reloadProperties();

    String remove(String key);

    int size();

    Set entrySet();
}
