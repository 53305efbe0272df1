/*
 * Adds license property reading to the file-status callbacks: when a license becomes available,
 * its properties are handed to the provider.
 */
package com.brirenex.ji.license;

import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JSBILicenseAdapter extends JRSLicenseAdapter {
    private static Log log = LogFactory.getLog(JSBILicenseAdapter.class);

    public void licenseAvailable(LicenseReader licenseReader, String licenseLocation) {
        // The parent handles availability first; only then is the license fetched from the reader
        // and read into the provider, a step skipped when no provider is set.
        super.licenseAvailable(licenseReader, licenseLocation);
        License lic = licenseReader.getLicense();
        if (licenseProvider != null) {
            licenseProvider.readProperties(lic);
        }
    }

    public void licenseNeedActivation (LicenseHost licenseHost, License license, int value){
          super.licenseNeedActivation(licenseHost, license, value);
    }
    public void licenseNotActivated (LicenseHost licenseHost, License license){
          super.licenseNotActivated(licenseHost, license);
    }
    public void licenseInvalid(LicenseHost licenseHost, License license) {
        super.licenseNotActivated(licenseHost, license);
    }
    public void licenseOk(LicenseHost licenseHost, License license) {
            super.licenseNotActivated(licenseHost, license);
    }
	
}
