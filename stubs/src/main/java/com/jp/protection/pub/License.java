/*
 * Stand-in for com.jp.protection.pub.License,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

import java.util.Collection;
import java.util.Collections;

public class License {

    public static final String PROPERTY_EMAIL = "email";
    public static final String PROPERTY_FIRST_NAME = "firstName";
    public static final String PROPERTY_LAST_NAME = "lastName";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_COMPANY = "company";
    public static final String PROPERTY_CITY = "city";
    public static final String PROPERTY_COUNTRY = "country";
    public static final String PROPERTY_STATE = "state";
    public static final String PROPERTY_ZIP = "zip";

    /**
     * This stand-in never finds a licence, so no licence object is ever made.
     */
    private License() {
    }

    /** No valid state. */
    public int getLicenseState() {
        return 0;
    }

    public int getLicenseType() {
        return 0;
    }

    public String getProduct() {
        return null;
    }

    public String getProductEdition() {
        return null;
    }

    public int getProductMajorVersion() {
        return 0;
    }

    public int getProductMinorVersion() {
        return 0;
    }

    public String getLicenseNumber() {
        return null;
    }

    public int getNumberCopies() {
        return 0;
    }

    public String getProperty(String name, String defaultValue) {
        return defaultValue;
    }

    public Collection<String> getPropertyNames() {
        return Collections.emptyList();
    }

    public Collection<String> getProductFeatureNames() {
        return Collections.emptyList();
    }

    public boolean isProductFeatureInLicense(String feature) {
        return false;
    }

    public boolean isProductFeatureSupported(String feature) {
        return false;
    }

    /** Refused: no feature is ever supported. */
    public void setProductFeatureSupported(String feature, boolean supported) {
    }
}
