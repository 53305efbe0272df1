/*
 * License reader callbacks that report a missing or corrupt license file to a LicenseProviderImpl,
 * as a message key plus the reader's file location.
 */
package com.brirenex.ji.license;

import com.jp.protection.pub.LicenseAdapter;
import com.jp.protection.pub.LicenseReader;

class JRSLicenseAdapter extends LicenseAdapter {
	protected LicenseProviderImpl licenseProvider =null;

	public void licenseMissing(LicenseReader reader, String filename) {
		//License has not yet been installed
		String msg="LIC_005_license.missing";
		// The passed filename is replaced by the location the reader reports, which becomes the
		// message argument.
		filename = reader.getLicenseFileLocation();
		 
		 // licenseProvider is not null-checked here, so setLicenseProvider must run before the
		 // reader calls back.
		 licenseProvider.setFileStatus(msg, new Object[]{filename});
	}

	public void licenseCorrupted(LicenseReader reader, String filename) {
		String msg="LIC_004_license.corrupt";
		filename = reader.getLicenseFileLocation();
		
		licenseProvider.setFileStatus(msg, new Object[]{filename});
	}

	@Override
	public void licenseAvailable(LicenseReader licenseReader, String licenseLocation) {
		super.licenseAvailable(licenseReader, licenseLocation);
	}

	public void licenseAboutToRead(LicenseReader licenseReader, String licenseLocation) {
		//nothing to do before the license is read
	}

	/**
	 * Package-private, so only classes in this package can attach the provider.
	 */
	void setLicenseProvider(LicenseProviderImpl licProvider) {
		licenseProvider = licProvider;
	}
}
