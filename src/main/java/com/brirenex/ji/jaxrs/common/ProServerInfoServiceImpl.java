/*
 * Extends the base server-info service so that its result also carries license details and reports
 * the PRO edition. getServerInfo takes the base result and asks the license manager for a license
 * check. Only when the license is accepted does it fill in the edition name, features, license
 * type and, if present, the expiration date formatted by the injected calendar format provider.
 * The two overridden hooks give the base class a fixed edition and a fixed message version key.
 */
package com.brirenex.ji.jaxrs.common;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CalendarFormatProvider;
import com.brirenex.jasperserver.dto.serverinfo.ServerInfo;
import com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl;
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

    @Resource(name="licenseManager")
    private LicenseManager licenseManager;

    @Override
    public ServerInfo getServerInfo() {
        ServerInfo serverInfo = super.getServerInfo();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        // When the license is not accepted, the base server info is returned unchanged and carries
        // no license fields.
        if (licenseCheckStatus.isLicenseAccepted()) {
            serverInfo.setEditionName(licenseManager.getProductEditionName());
            serverInfo.setFeatures(licenseManager.getSupportedFeatureNames());
            serverInfo.setLicenseType(licenseManager.getLicenseTypeString());
            Date licenseExpirationDate = licenseManager.getLicenseExpirationDate();
            // A null expiration date leaves the expiration field unset, because the date format
            // cannot format null.
            if (licenseExpirationDate != null) {
                serverInfo.setExpiration(calendarFormatProvider.getDatetimeFormat().format(licenseExpirationDate));
            }
        }

        return serverInfo;
    }

    @Override
    protected ServerInfo.ServerEdition getServerEdition() {
        return ServerInfo.ServerEdition.PRO;
    }

    @Override
    protected String getMessageVersionId() {
        return PRO_VERSION;
    }

}
