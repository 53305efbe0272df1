/*
 * Declares key-value operations on a global property store, plus a call that persists its current
 * entries.
 */
package com.brirenex.ji.util.properties.api;

import java.util.Set;

/**
 * Basic inteface for managing Global Properties
 */
public interface PropertiesManagementService {

    Object setProperty(String key, Object val);
    Object getProperty(String key);
    void saveProperties();
    Object remove(String key);
    int size();
    Set entrySet();
}
