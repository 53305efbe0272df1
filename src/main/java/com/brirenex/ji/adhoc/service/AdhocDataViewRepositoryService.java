/*
 * Declares repository operations for ad hoc data views: loading a view by URI, building its
 * metadata state, and generating, locating and checking reports from ReportDetails. Every method
 * declares a checked Exception, so callers must handle failure.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.report.ReportDetails;

public interface AdhocDataViewRepositoryService
{
    ReportUnit generateReport(ExecutionContext executionContext, ReportDetails reportDetails) throws Exception;
    ReportUnit generateLocalReport(ExecutionContext executionContext, ReportDetails reportDetails) throws Exception;
    AdhocMetadata initState(ExecutionContext executionContext, AdhocDataView adhocDataView) throws Exception;
    boolean reportExists(ExecutionContext executionContext, ReportDetails reportDetails) throws Exception;
    /**
     * Takes only the report details, with no execution context, unlike the other methods.
     */
    String generateReportUri(ReportDetails reportDetails) throws Exception;
    AdhocDataView getAdhocDataView(ExecutionContext executionContext, String viewUri) throws Exception;
}
