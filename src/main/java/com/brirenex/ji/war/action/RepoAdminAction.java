/*
 * Narrows the map of repository resource types before the base admin action stores it. When the
 * injected license manager reports that the analysis feature is not supported, five OLAP, schema
 * and XMLA keys are removed.
 */
package com.brirenex.ji.war.action;

import com.brirenex.ji.license.LicenseManager;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepoAdminAction extends com.brirenex.jasperserver.war.action.RepoAdminAction {
    @Resource(name = "licenseManager")
    private LicenseManager licenseManager;

	/** Logger. */
    protected final Log log = LogFactory.getLog(getClass());

	@Override
	public void setResourceTypes(Map resourceTypes) {
        // filterResourceTypes changes the given map in place, so the caller's map loses the keys
        // as well; licenseManager is dereferenced here, so it must already be injected when this
        // setter runs.
        super.setResourceTypes(filterResourceTypes(resourceTypes));
    }

    public final Map filterResourceTypes(Map resourceTypes) {
        if(!licenseManager.isAnalysisFeatureSupported()) {
            resourceTypes.remove("resourceTypes.olap.view");
            resourceTypes.remove("resourceTypes.olap.client.connection");
            resourceTypes.remove("resourceTypes.olap.schema");
            resourceTypes.remove("resourceTypes.access.grant.schema");
            resourceTypes.remove("resourceTypes.mondrian.xmla.source");
        }
        return resourceTypes;
    }
}
