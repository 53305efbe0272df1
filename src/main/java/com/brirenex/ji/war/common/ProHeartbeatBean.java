/*
 * Makes free or limited license editions run with heartbeat enabled and permission treated as
 * granted without asking.
 */
package com.brirenex.ji.war.common;

import com.brirenex.jasperserver.war.common.HeartbeatBean;
import com.brirenex.ji.license.LicenseManager;

import javax.annotation.Resource;

public class ProHeartbeatBean extends HeartbeatBean {

    /**
     * Injected by name; init uses it without a null check, so it must be set before init runs.
     */
    @Resource(name = "licenseManager")
    private LicenseManager licenseManager;

    @Override
    public void init() {
        // The setters run before super.init(), so the parent's initialization already sees these
        // values; other editions keep their configured settings.
        if (licenseManager.isProductEditionFreeOrLimited()) {
            // forcibly enable heartbeat functions for free or limited editions
            setEnabled(true);
            setAskForPermission(false);
            setPermissionGranted(true);
        }
        super.init();
    }
}
