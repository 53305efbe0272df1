/*
 * Stand-in for com.jp.protection.pub.LicenseAdapter,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

public class LicenseAdapter implements LicenseReaderListener {

    public void licenseAboutToRead(LicenseReader licenseReader, String licenseLocation) {
    }

    public void licenseAvailable(LicenseReader licenseReader, String licenseLocation) {
    }

    public void licenseMissing(LicenseReader licenseReader, String licenseLocation) {
    }

    public void licenseCorrupted(LicenseReader licenseReader, String licenseLocation) {
    }

    public void licenseNeedActivation(LicenseHost licenseHost, License license, int value) {
    }

    public void licenseNotActivated(LicenseHost licenseHost, License license) {
    }
}
