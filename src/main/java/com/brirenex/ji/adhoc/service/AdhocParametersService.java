/*
 * Contract for turning a report's JasperReports parameters into Adhoc parameters and keeping their
 * values current. It covers resolving parameters into an AdhocState or into a standalone map with
 * excluded names, re-evaluating cascading defaults for a container URI, applying explicit values
 * to a state, and computing default values for an input controls container from initial
 * parameters.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

public interface AdhocParametersService {
    void resolveAdhocParameters(ExecutionContext ctx, AdhocState state,
                                InputControlsContainer dataViewOrReportUnit,
                                JRReport report, boolean isDesigner) throws Exception;

    Map<String, AdhocParameter> resolveAdhocParameters(
            ExecutionContext ctx, InputControlsContainer icContainer,
            JRParameter[] jrParameters, Set<String> excludes) throws Exception;

    void updateCascadingJRParameters(ExecutionContext ctx, AdhocState adhocState, String containerURI);

    void setReportParameterValues(AdhocState state, Map<String, Object> values);

    Map<String, Object> getReportParametersDefaultValues(ExecutionContext ctx,
                                                         InputControlsContainer icContainer,
                                                         Map initialParameters);
}
