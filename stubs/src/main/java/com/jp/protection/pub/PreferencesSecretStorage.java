/*
 * Stand-in for com.jp.protection.pub.PreferencesSecretStorage,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

import java.util.Properties;

public class PreferencesSecretStorage implements SecretStorage {

    private final Properties properties = new Properties();

    /** The values stay in memory: this stand-in writes no preferences. */
    public PreferencesSecretStorage(String nodeName, boolean encrypted, boolean readOnly) {
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public Object setProperty(String key, String value) {
        return properties.setProperty(key, value);
    }

    /** This stand-in keeps its values in memory only: nothing to load. */
    public void load() {
    }

    /** This stand-in keeps its values in memory only: nothing to save. */
    public void save() {
    }
}
