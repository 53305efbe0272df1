/*
 * Export bean for data definer units that runs the normal report-unit copy and then marks each
 * local "/domainQuery.xml" resource as already exported with the export handler.
 */
package com.brirenex.commons.semantic.export;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean;

public class DataDefinerUnitBean extends ReportUnitBean {

	@Override
  protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler)
  {
	super.additionalCopyFrom(res, exportHandler);
	// mark local domainQuery.xml resources as already exported
	DataDefinerUnit ddu = (DataDefinerUnit) res;
	for (ResourceReference rr: ddu.getResources()) {
		// Only local references are checked, and the suffix includes the slash, so a file named
		// "mydomainQuery.xml" is not matched.
		if (rr.isLocal() && rr.getLocalResource().getURIString().endsWith("/domainQuery.xml")) {
			exportHandler.markExported(rr.getLocalResource().getURIString());
		}
	}

  }
}
