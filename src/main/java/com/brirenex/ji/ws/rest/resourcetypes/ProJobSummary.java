/*
 * Accepts a URI for job summary queries only when it names a resource that can be scheduled: a
 * report unit, report options or an ad hoc report unit.
 */
package com.brirenex.ji.ws.rest.resourcetypes;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.rest.services.RESTJobSummary;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import org.springframework.stereotype.Service;

@Service("proJobSummary")
public class ProJobSummary extends RESTJobSummary {

	@Override
	protected boolean isValidUri(String reportUri) {
		Resource resource = getResourcesManagementRemoteService().locateResource(reportUri);

        // A URI that resolves to no resource is rejected. The type check compares the resource's
        // type string with each class's fully qualified name.
        return resource != null &&
                (ReportUnit.class.getName().equals(resource.getResourceType())
                    || ReportOptions.class.getName().equals(resource.getResourceType())
                    || AdhocReportUnit.class.getName().equals(resource.getResourceType())
                );
	}

}
