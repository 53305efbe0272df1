/*
 * Finds the report unit behind a job's target URI, which may be a report unit or a report options
 * resource that points to one, and passes it to the inherited parameter translation.
 */
package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.modules.common.DefaultReportParametersTranslator;
import com.brirenex.jasperserver.export.modules.common.ReportParameterValueBean;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.Map;

public class ReportOptionsParametersTranslator extends DefaultReportParametersTranslator {

	public Map<String, Object> getParameterValues(String reportUnitURI, ReportParameterValueBean[] beanValues, ExecutionContext context) {
		if(beanValues == null || beanValues.length == 0) return null; //no use resolving the report unit params

		ReportUnit reportUnit = null;
		// The lookup asks for the shared input-controls container type with a null execution
		// context, so either a report unit or report options can come back.
		InputControlsContainer container =
				(InputControlsContainer) getRepository().getResource(null, reportUnitURI, InputControlsContainer.class);
		if (container instanceof ReportUnit) {
			reportUnit = (ReportUnit) container;
		} else if (container instanceof ReportOptions) {
			ReportOptions options = (ReportOptions) container;
			ResourceReference ref = options.getReport();
			// A local reference holds the report unit inline. Otherwise the referenced URI is
			// loaded from the repository as a report unit.
			if (ref.isLocal()) {
				reportUnit = (ReportUnit) ref.getLocalResource();
			} else {
				reportUnit = (ReportUnit) getRepository().getResource(
						null,
						ref.getReferenceURI(),
						ReportUnit.class);
			}
		} else {
			throw new UnsupportedOperationException("Resource not supported: " + container.getURI());
		}

		// Hands off to the inherited overload that works on the resolved report unit.
		return getParameterValues(reportUnit, beanValues, context);
	}
}
