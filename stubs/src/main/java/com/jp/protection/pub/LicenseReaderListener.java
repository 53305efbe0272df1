/*
 * Stand-in for com.jp.protection.pub.LicenseReaderListener,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

public interface LicenseReaderListener {

    void licenseAboutToRead(LicenseReader licenseReader, String licenseLocation);

    void licenseAvailable(LicenseReader licenseReader, String licenseLocation);

    void licenseMissing(LicenseReader licenseReader, String licenseLocation);

    void licenseCorrupted(LicenseReader licenseReader, String licenseLocation);
}
