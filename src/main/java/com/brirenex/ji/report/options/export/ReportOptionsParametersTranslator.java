/*
 * Rebuilds parameter value maps from exported value beans for any input controls container. Report
 * units and report options are both resolved to a report unit, and the inherited translation then
 * runs on that unit. Dashboards are handled inline: a few built-in keys keep one value and every
 * other key becomes a list of strings. Null or empty input returns null.
 */
package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.modules.common.DefaultReportParametersTranslator;
import com.brirenex.jasperserver.export.modules.common.ReportParameterValueBean;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportOptionsParametersTranslator extends DefaultReportParametersTranslator {

    public Map<String, Object> getParameterValues(String reportUnitURI, ReportParameterValueBean[] beanValues, ExecutionContext context) {
        // If the bean array is null or empty, the method returns null rather than an empty map.
        if (beanValues != null && beanValues.length != 0) {
            ReportUnit reportUnit = null;

            // The container is looked up with a null execution context, and a missing resource
            // raises a not-found exception that carries the quoted URI.
            Resource container = this.getRepository().getResource(null, reportUnitURI, InputControlsContainer.class);
            if (container == null) {
                throw new JSResourceNotFoundException("jsexception.resource.of.type.not.found", new Object[]{"\"" + reportUnitURI + "\"", InputControlsContainer.class});
            }

            if (container instanceof ReportUnit) {
                reportUnit = (ReportUnit)container;
            } else if (container instanceof ReportOptions) {
                ReportOptions options = (ReportOptions) container;
                ResourceReference ref = options.getReport();
                // A local reference carries the report inside the options resource. Otherwise the
                // report is loaded from the repository by its reference URI.
                if (ref.isLocal())
                    reportUnit = (ReportUnit) ref.getLocalResource();
                else
                    reportUnit = (ReportUnit) getRepository().getResource(null, ref.getReferenceURI(), ReportUnit.class);
            } else if (container instanceof DashboardModelResource) {
                // Built-in parameters keep their single value; all others become lists of strings
                Map<String, Object> result = new HashMap<String, Object>();
                for (ReportParameterValueBean bean : beanValues) {
                    String key = bean.getName();
                    // These four names are treated as single-valued, so only their first value is
                    // stored.
                    if ("REPORT_LOCALE".equals(key) || "REPORT_TIME_ZONE".equals(key) || "REFERENCE_HEIGHT_PARAMETER_NAME".equals(key) || "REFERENCE_WIDTH_PARAMETER_NAME".equals(key)) {
                        Object [] arr = bean.getValues();
                        // For example, values ["en_US"] for REPORT_LOCALE are stored as "en_US".
                        // This line needs a non-null, non-empty array.
                        result.put(key, arr[0]);
                    } else {
                        List<String> values;
                        // A bean without values maps to an empty list, not to null.
                        if (bean.getValues() == null) {
                            values = Collections.emptyList();
                        } else {
                            values = new ArrayList<String>(bean.getValues().length);
                            for (Object o : bean.getValues()) {
                                // Each value is turned into a string with toString, so an Integer
                                // 5 becomes "5". A null element here would throw.
                                values.add(o.toString());
                            }
                        }
                        result.put(key, values);
                    }
                }
                return result;
            } else {
                // Any other container type is rejected and its URI is named in the message.
                throw new UnsupportedOperationException("Resource not supported: " + container.getURI());
            }
            // The report units found from a report unit or from report options both reach the
            // inherited overload that works on a report unit.
            return this.getParameterValues(reportUnit, beanValues, context);
        } else {
            return null;
        }
    }
}
