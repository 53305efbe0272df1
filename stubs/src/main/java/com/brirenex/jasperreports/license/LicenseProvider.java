/*
 * Stand-in for com.brirenex.jasperreports.license.LicenseProvider,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.license;

public interface LicenseProvider {

    boolean checkLicense(boolean forceLicenseRead);

    LicenseInfo getLicenseInfo();

    void requireFeature(String featureName);

    void requireLicense();
}
