/*
 * Stand-in for com.jp.protection.pub.pro.integration.LicensingFacadeResult,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub.pro.integration;

public class LicensingFacadeResult {

    /** Every activation refuses. */
    public boolean isSuccess() {
        return false;
    }

    /** No activated licence. */
    public byte[] getLicenseContents() {
        return null;
    }
}
