/*
 * OLAP connection service that checks the license before creating an OLAP model or handing out an
 * olap4j connection, then delegates to the secured parent implementation. Both entry points run
 * the same check first, and the check is skipped entirely while an import run is in progress.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapUnit;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.license.LicenseManager;
import com.teldemex.jpivot.olap.model.OlapModel;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LicenseCheckingOlapConnectionServiceImpl extends SecureOlapConnectionServiceImpl implements Serializable {

    /**
     * Injected only when a bean named licenseManager exists; doLicenseCheck calls it on every
     * request made outside an import run.
     */
    @Autowired(required = false)
    @Qualifier("licenseManager")
    private LicenseManager licenseManager;

    private static final Log log = LogFactory.getLog(LicenseCheckingOlapConnectionServiceImpl.class);

    @Override
    public OlapModel createOlapModel(ExecutionContext context, OlapUnit olapUnit) {
        doLicenseCheck();
        return super.createOlapModel(context, olapUnit);
    }

    @Override
    public OlapConnection getOlapConnection(ExecutionContext context, String resourceName) {
        doLicenseCheck();
        return super.getOlapConnection(context, resourceName);
    }

    /**
     * Two distinct failures: a rejected license throws JSException carrying the manager's own
     * message, while an accepted license lacking the analysis feature throws LicenseException with
     * a fixed message key. Each is logged before it is thrown, and nothing is checked or thrown
     * during an import run.
     */
    private void doLicenseCheck(){
        if (!ImportRunMonitor.isImportRun()) { // should not check license if it's import runtime.
            LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
            if (!licenseCheckStatus.isLicenseAccepted()) {
                log.error(licenseCheckStatus.getMessage());
                throw new JSException(licenseCheckStatus.getMessage());
            } else if (!licenseManager.isAnalysisFeatureSupported()) {
                log.error("Analysis product feature is not licensed.");
                throw new LicenseException("LIC_014_feature.not.licensed.analysis");
            }
        }
    }

}
