/*
 * Stand-in for com.brirenex.jasperserver.remote.services.RunReportService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;

import java.util.Map;

public interface RunReportService {

    ReportExecution getReportExecution(String executionId);

    ReportExecution getReportExecutionFromRawParameters(String reportUnitUri, Map<String, String[]> rawParameters,
            ReportExecutionOptions options, ExportExecutionOptions exportOptions, String executionId);

    ReportExecution getRelatedExecution(ReportExecution reportExecution, PaginationParameters paginationParameters);

    void deleteReportExecution(String executionId);

    ReportOutputResource getReportOutputFromRawParameters(String reportUnitUri, Map<String, String[]> rawParameters,
            ReportExecutionOptions options, ExportExecutionOptions exportOptions);

    class ReportOutputResource {
        private final byte[] data;

        public ReportOutputResource(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }
}
