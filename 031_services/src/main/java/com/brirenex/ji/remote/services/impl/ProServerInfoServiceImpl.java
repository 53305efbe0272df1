/*
 * Extends the base server-info service with license details. It takes the base result and, only
 * when the license manager accepts the license, fills in the edition name, the feature names, the
 * license type and, if one exists, a formatted expiry date. Two protected methods return the PRO
 * edition and a PRO version message key.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.remote.common.ServerInfo;
import com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl;
import com.brirenex.jasperserver.war.util.CalendarFormatProvider;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseManager;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Server information service, PRO edition
 *
 * @see com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl
 *
 */
@Component("proServerInfoService")
public class ProServerInfoServiceImpl extends ServerInfoServiceImpl {

    private static final String PRO_VERSION = "PRO_VERSION";

    @Resource(name="messagesCalendarFormatProvider")
    protected CalendarFormatProvider calendarFormatProvider;

    @Override
    public ServerInfo getServerInfo() {
        ServerInfo serverInfo = super.getServerInfo();
        LicenseManager licenseManager = LicenseManager.getInstance();
        // The license is checked on every call; when it is not accepted, the base server info is
        // returned without any license fields.
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        if(licenseCheckStatus.isLicenseAccepted()) {
            serverInfo.setEditionName(licenseManager.getProductEditionName());
            serverInfo.setFeatures(licenseManager.getSupportedFeatureNames());
            serverInfo.setLicenseType(licenseManager.getLicenseTypeString());
            Date licenseExpirationDate = licenseManager.getLicenseExpirationDate();
            // Expiration stays unset when the license manager reports no expiry date.
            if(licenseExpirationDate != null) {
                // The date is rendered as a string with the date-time format from the messages
                // calendar format provider, not as a raw date.
                serverInfo.setExpiration(
                        calendarFormatProvider.getDatetimeFormat().format(licenseExpirationDate)
                );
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
