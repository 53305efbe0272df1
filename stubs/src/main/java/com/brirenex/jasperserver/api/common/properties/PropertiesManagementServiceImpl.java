/*
 * Stand-in for the host server's store of global properties (com.brirenex.jasperserver.api.common.properties),
 * which these parts plug into. Changes are kept apart until saveProperties stores them; reloadProperties drops
 * unsaved changes.
 */
package com.brirenex.jasperserver.api.common.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PropertiesManagementServiceImpl implements PropertiesManagementService {

    private final Map<String, String> stored = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>();

    public synchronized String getProperty(String key) {
        return properties.get(key);
    }

    public synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public synchronized void saveProperties() {
        stored.clear();
        stored.putAll(properties);
    }

    public synchronized void reloadProperties() {
        properties.clear();
        properties.putAll(stored);
    }

    public synchronized String remove(String key) {
        return properties.remove(key);
    }

    public synchronized int size() {
        return properties.size();
    }

    public synchronized Set entrySet() {
        return new HashMap<>(properties).entrySet();
    }
}
