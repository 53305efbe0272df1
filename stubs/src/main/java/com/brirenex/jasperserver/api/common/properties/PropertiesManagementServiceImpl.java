/*
 * Stand-in for the host server's store of global properties (com.brirenex.jasperserver.api.common.properties),
 * which these parts plug into. Changes are kept apart until saveProperties stores them; reloadProperties drops
 * unsaved changes. A key with the prefix of a registered changer is also set on and read from that changer.
 */
package com.brirenex.jasperserver.api.common.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PropertiesManagementServiceImpl implements PropertiesManagementService {

    private final Map<String, String> stored = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>();
    private Map<String, PropertyChanger> changers = new HashMap<>();

    /**
     * The changers by the key prefix they handle ("adhoc.", "general."): such a key is set on and read from its
     * changer.
     */
    public void setChangers(Map<String, PropertyChanger> changers) {
        this.changers = changers;
    }

    private PropertyChanger changerFor(String key) {
        for (Map.Entry<String, PropertyChanger> changer : changers.entrySet()) {
            if (key.startsWith(changer.getKey())) {
                return changer.getValue();
            }
        }
        return null;
    }

    public synchronized String getProperty(String key) {
        PropertyChanger changer = changerFor(key);
        return changer != null ? changer.getProperty(key) : properties.get(key);
    }

    public synchronized void setProperty(String key, String value) {
        PropertyChanger changer = changerFor(key);
        if (changer != null) {
            changer.setProperty(key, value);
        }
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
