/*
 * Stand-in for com.brirenex.jasperserver.api.common.properties.PropertyChangerAdapter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.properties;

import java.util.Collections;
import java.util.Map;

/**
 * A changer that keeps nothing; subclasses override what they hold.
 */
public abstract class PropertyChangerAdapter implements PropertyChanger {

    public void setProperty(String key, String value) {
    }

    public String getProperty(String key) {
        return null;
    }

    public Map<String, String> getProperties() {
        return Collections.emptyMap();
    }
}
