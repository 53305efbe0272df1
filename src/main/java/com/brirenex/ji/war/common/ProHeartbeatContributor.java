/*
 * Adds license details to an outgoing heartbeat call. It first asks the license manager to check
 * the license, then reads its state, type, expiry, edition, product, feature flags and limits,
 * plus the current run count from the report counter. Most values are added only when they are
 * non-null. The three feature flags are always sent, and the user count is sent only when it is
 * positive.
 */
package com.brirenex.ji.war.common;

import com.brirenex.jasperserver.war.common.HeartbeatCall;
import com.brirenex.jasperserver.war.common.HeartbeatContributor;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.license.LicenseReportCounter;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

public class ProHeartbeatContributor implements HeartbeatContributor {
	LicenseReportCounter licenseReportCounter;
	@Resource
	LicenseManager licenseManager;
	
	public void contributeToHttpCall(HeartbeatCall call) {
		// Called before any of the license reads below.
		licenseManager.checkLicense();
		
		Integer licenseState = licenseManager.getLicenseState();
		if (licenseState != null) {
			String state = null;
			// Codes 1 to 6 map to fixed names, e.g. 3 gives "EXPIRED". Any other code leaves state
			// null, so no licState parameter is added.
			switch (licenseState){
				case 1:
					state = "UNKNOWN";
					break;
				case 2:
					state = "OK";
					break;
				case 3:
					state = "EXPIRED";
					break;
				case 4:
					state = "INVALID";
					break;
				case 5:
					state = "NOT_ACTIVATED";
					break;
				case 6:
					state = "LOCK_VIOLATED";
					break;
			}
			if (state != null) {
				call.addParameter("licState", state);
			}
		}
		
		String licenseType = licenseManager.getLicenseTypeString();
		if (licenseType != null) {
			call.addParameter("licType", licenseType);
		}
		
		Date expirationDate = licenseManager.getLicenseExpirationDate();
		if (expirationDate != null) {
			// Formatted to minute precision in the JVM's default time zone, e.g. "2030-01-31
			// 23:59".
			call.addParameter("licExpirationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(expirationDate));
		}
		
		if (licenseManager.getProductEditionId() != null) {
			call.addParameter("licProductEdition", licenseManager.getProductEditionId());
		}

		if (licenseManager.getProductId() != null) {
			String productId = licenseManager.getProductId();
			// Only the exact id "JRPro" is renamed; every other product id is sent unchanged.
			if (productId.equals("JRPro")) {
				productId = "JS_BI";
			}
			call.addParameter("licProductName", productId);
		}
		
		// These flags are sent on every call as the text "true" or "false".
		call.addParameter("licAnalysisSupported", String.valueOf(licenseManager.isAnalysisFeatureSupported()));
		call.addParameter("licAuditSupported", String.valueOf(licenseManager.isAuditFeatureSupported()));
		call.addParameter("licMtSupported", String.valueOf(licenseManager.isMultitenancyFeatureSupported()));
		
		Integer licenseUsersCount = licenseManager.getLicenseUsersCount();
		// A count of zero or below leaves licUsers out of the call.
		if (licenseUsersCount > 0) {
			call.addParameter("licUsers", String.valueOf(licenseUsersCount));
		}
		
		Integer licenseCpusCount = licenseManager.getLicenseCpusCount();
		if (licenseCpusCount != null) {
			call.addParameter("licCpus", String.valueOf(licenseCpusCount));
		}
		
		Integer licenseCoresCount = licenseManager.getLicenseCoresCount();
		if (licenseCoresCount != null) {
			call.addParameter("licCores", String.valueOf(licenseCoresCount));
		}
		
		String licenseEnvironmentType = licenseManager.getLicenseEnvironmentType();
		if (licenseEnvironmentType != null) {
			call.addParameter("licEnvType", licenseEnvironmentType);
		}
		
		Integer licenseExecutionsLimit = licenseManager.getLicenseExecutionsLimit();
		if (licenseExecutionsLimit != null) {
			call.addParameter("licExecutions", String.valueOf(licenseExecutionsLimit));
		}
		
		// licenseReportCounter is injected only through the setter below, so it must be set before
		// a heartbeat is built.
		Integer currentExecutions = licenseReportCounter.getNumberOfRuns();
		if (currentExecutions != null) {
			call.addParameter("curExecutions", String.valueOf(currentExecutions));
		}
	}
	
	public void setLicenseReportCounter(LicenseReportCounter licenseReportCounter) {
		this.licenseReportCounter = licenseReportCounter;
	}
}
