/*
 * Turns a raw dashboard image into the requested export format. PNG bytes are returned unchanged.
 * For any other format, the image and a temporary report are saved in the repository, and the
 * report is run with the image's path as its "image" parameter. The rendered report bytes are
 * returned, and the temporary resources are deleted whether or not the run succeeds.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.jasperserver.remote.services.ExportExecutionOptions;
import com.brirenex.jasperserver.remote.services.ReportExecutionOptions;
import com.brirenex.jasperserver.remote.services.RunReportService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class OutputFileGenerator {

    @Resource(name = "concreteRepository")
    private RepositoryService repositoryService;

    @Resource(name = "runReportService")
    private RunReportService runReportService;

    public byte[] prepareFileFromRawData(byte[] raw, DashboardExportExecution params) {

        // Only png skips conversion. A null format throws a NullPointerException here, so callers
        // must set one first.
        if (!params.getFormat().equals(DashboardExportExecution.ExportFormat.png)) {
            String path = null;
            String report = null;
            try {
                // path and report stay null until each save returns, so the finally block deletes
                // only what was created. If saveTmpReport throws, the already saved image is still
                // removed.
                path = DashboardExportTemporalResourcesHelper.saveTmpFile(raw, params, repositoryService);
                report = DashboardExportTemporalResourcesHelper.saveTmpReport(params, repositoryService);

                Map<String, String[]> parameterMap = new HashMap<>();
                parameterMap.put("image", new String[] {path});

                // The output format passed to the report run is the enum constant's name. The
                // rendered bytes replace raw, which is what the method returns.
                raw = runReportService.getReportOutputFromRawParameters(report, parameterMap, new ReportExecutionOptions(),
                        new ExportExecutionOptions().setOutputFormat(params.getFormat().name())).getData();
            } finally {
                if (path != null) {
                    repositoryService.deleteResource(null, path);
                }
                if (report != null) {
                    repositoryService.deleteResource(null, report);
                }
            }
        }
        return raw;
    }
}
