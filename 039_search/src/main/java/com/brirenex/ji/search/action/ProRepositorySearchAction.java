/*
 * Answers whether the analysis feature is supported by asking the license manager, which is
 * injected by the resource name licenseManager.
 */
package com.brirenex.ji.search.action;

import com.brirenex.jasperserver.search.action.RepositorySearchAction;
import com.brirenex.ji.license.LicenseManager;

import javax.annotation.Resource;

public class ProRepositorySearchAction extends RepositorySearchAction {
	@Resource(name="licenseManager")
	private LicenseManager licenseManager;
	
	protected Boolean isAnalysisFeatureSupported() {
		return licenseManager.isAnalysisFeatureSupported();
	}
}
