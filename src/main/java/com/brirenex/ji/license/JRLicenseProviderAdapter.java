/*
 * Adapts the LicenseManager singleton to the reports engine's LicenseProvider interface. License
 * checks delegate to LicenseManager.checkLicense, and license details are copied into a new
 * LicenseInfo.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperreports.license.LicenseInfo;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JRLicenseProviderAdapter implements com.brirenex.jasperreports.license.LicenseProvider {
    private static final Log log = LogFactory.getLog(JRLicenseProviderAdapter.class);

	/**
	 * forceLicenseRead is ignored; each call runs a full check through LicenseManager.
	 */
	public boolean checkLicense(boolean forceLicenseRead) {
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        return licenseCheckStatus.isLicenseAccepted();
	}

	public LicenseInfo getLicenseInfo() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.setProductName(licenseManager.getLicenseProduct());
        licenseInfo.setExpirationDate(licenseManager.getLicenseExpirationDate());
        Integer licenseType = licenseManager.getLicenseType();
        // A null license type leaves the info's type at whatever LicenseInfo starts with.
        if (licenseType != null) licenseInfo.setLicenseType(translateLicenseType(licenseType));
        return licenseInfo;
	}

    //maps the protection library's license type to the JR license info type
    protected byte translateLicenseType(int licenseType) {
        // Traced: 1 gives 2, 2 gives 3, 3 gives 1; any other value is logged as a warning and
        // gives 0.
        byte infoType;
        switch (licenseType) {
            case 1:
                    infoType = 2;
                    break;
            case 2:
                    infoType = 3;
                    break;
            case 3:
                    infoType = 1;
                    break;
            default:
                    if (log.isWarnEnabled()) log.warn("Uknown Protection! license type " + licenseType);
                    infoType = 0;
                    break;
        }
        return infoType;
    }

	/**
	 * The feature name is ignored, so every feature needs only an accepted license.
	 */
	public void requireFeature(String featureName) {
        this.requireLicense();
	}

	public void requireLicense() {
        //no license check while an import is running
        if (ImportRunMonitor.isImportRun()) return;

        // Outside an import, a rejected license raises LicenseException with the
        // "license.invalid.state" key and the status message.
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        if (!licenseCheckStatus.isLicenseAccepted()) {
            throw new com.brirenex.jasperreports.license.LicenseException("license.invalid.state", licenseCheckStatus.getMessage());
        }
    }
}
