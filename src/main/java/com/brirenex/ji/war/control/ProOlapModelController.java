/*
 * Subclasses the OLAP model controller so that its analysis-feature check returns whatever the
 * license manager bean, injected by the name licenseManager, reports.
 */
package com.brirenex.ji.war.control;

import com.brirenex.jasperserver.war.control.OlapModelController;
import com.brirenex.ji.license.LicenseManager;

import javax.annotation.Resource;

public class ProOlapModelController extends OlapModelController {

    @Resource(name = "licenseManager")
    private LicenseManager licenseManager;

    /**
     *
     * OLAP Views feature is supported only if AnalysisFeature is licensed
     */
    @Override
    protected Boolean isAnalysisFeatureSupported() {
        return licenseManager.isAnalysisFeatureSupported();
    }
}
