/*
 * Stand-in for com.jp.protection.pub.SecretStorage,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

public interface SecretStorage {

    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    Object setProperty(String key, String value);

    void load();

    void save();
}
