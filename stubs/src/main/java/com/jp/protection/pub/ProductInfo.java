/*
 * Stand-in for com.jp.protection.pub.ProductInfo,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

public class ProductInfo {

    private String id;
    private int majorVersion;
    private int minorVersion;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }
}
