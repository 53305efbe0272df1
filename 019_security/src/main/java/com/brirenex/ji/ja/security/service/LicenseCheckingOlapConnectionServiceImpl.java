/*
 * Guards the two OLAP entry points of the secure connection service with a license check that runs
 * before delegating to the superclass. Each call checks again, with no caching. A failing check
 * logs the message and throws JSException, so no model or connection is built. Import runs skip
 * the check entirely.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapUnit;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseManager;
import com.teldemex.jpivot.olap.model.OlapModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapConnection;

/**
 * Creates secure olap connection and verifies the license and the analysis feature first.
 */
public class LicenseCheckingOlapConnectionServiceImpl extends SecureOlapConnectionServiceImpl {

    private static final Log log = LogFactory.getLog(LicenseCheckingOlapConnectionServiceImpl.class);


    public OlapModel createOlapModel(ExecutionContext context, OlapUnit olapUnit) {
        // The check comes before the super call, so a rejected license stops the request before
        // any connection work starts.
        doLicenseCheck();
        return super.createOlapModel(context, olapUnit);
    }

    public OlapConnection getOlapConnection(ExecutionContext context, String resourceName) {
        doLicenseCheck();
        return super.getOlapConnection(context, resourceName);
    }

    /**
     * Checks run in order: general license acceptance first, then the analysis feature; the first
     * failure's message is both logged and thrown.
     */
    private void doLicenseCheck(){
        // skip license check if it is an import run
        if (ImportRunMonitor.isImportRun()) return;
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        if (!licenseCheckStatus.isLicenseAccepted()) {
            log.error(licenseCheckStatus.getMessage());
            throw new JSException(licenseCheckStatus.getMessage());
        }

        // This is a separate static query, so an accepted license can still fail here when the
        // analysis feature is absent.
        if(!LicenseManager.isAnalysisFeatureSupported()){
            log.error("Analysis product feature is not licensed.");
            throw new JSException("Analysis product feature is not licensed.");
        }
    }
}
