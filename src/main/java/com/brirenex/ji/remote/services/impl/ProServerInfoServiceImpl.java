/*
 * Extends the base server-info service so its responses report the PRO edition and, when the
 * license is accepted, license details. getServerInfo first builds the base info, then asks the
 * license manager for a license check. Only an accepted license adds the edition name, feature
 * names, license type and, when one exists, a formatted expiration date. The two protected methods
 * return the PRO edition constant and the PRO_VERSION key.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.dto.serverinfo.ServerInfo;
import com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl;
import com.brirenex.jasperserver.war.util.CalendarFormatProvider;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseManager;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("proServerInfoService")
public class ProServerInfoServiceImpl extends ServerInfoServiceImpl {
    private static final String PRO_VERSION = "PRO_VERSION";

    @Resource(name = "isoCalendarFormatProvider")
    protected CalendarFormatProvider calendarFormatProvider;

    @Resource(name = "licenseManager")
    private LicenseManager licenseManager;

    @Override
    public ServerInfo getServerInfo() {
        ServerInfo serverInfo = super.getServerInfo();

        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        // When the license is not accepted, the base info is returned as built, with none of these
        // license fields set.
        if(licenseCheckStatus.isLicenseAccepted()) {
            serverInfo.setEditionName(licenseManager.getProductEditionName());
            serverInfo.setFeatures(licenseManager.getSupportedFeatureNames());
            serverInfo.setLicenseType(licenseManager.getLicenseTypeString());

            Date licenseExpirationDate = licenseManager.getLicenseExpirationDate();
            // A null expiration date leaves the expiration unset; otherwise it is formatted with
            // the injected provider's datetime format.
            if(licenseExpirationDate != null) {
                serverInfo.setExpiration(calendarFormatProvider.getDatetimeFormat().format(licenseExpirationDate));
            }
        }

        return serverInfo;
    }

    protected ServerInfo.ServerEdition getServerEdition() {
        return ServerInfo.ServerEdition.PRO;
    }

    protected String getMessageVersionId() {
        return PRO_VERSION;
    }
}
