/*
 * Overrides the repository search action so its analysis-feature check comes from the license
 * manager's static isAnalysisFeatureSupported result.
 */
package com.brirenex.ji.search.action;

import com.brirenex.jasperserver.search.action.RepositorySearchAction;
import com.brirenex.ji.license.LicenseManager;

public class ProRepositorySearchAction extends RepositorySearchAction {

    @Override
    protected Boolean isAnalysisFeatureSupported(){
        return LicenseManager.isAnalysisFeatureSupported();
    }
}
