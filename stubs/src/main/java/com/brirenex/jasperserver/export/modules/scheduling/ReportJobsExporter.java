/*
 * Stand-in for com.brirenex.jasperserver.export.modules.scheduling.ReportJobsExporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.scheduling;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;

public class ReportJobsExporter extends BaseExporterModule {

    protected SchedulingModuleConfiguration configuration;
    protected Set<String> exportedURIs = new HashSet<String>();

    public SchedulingModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SchedulingModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    protected boolean isToProcess() {
        throw new UnsupportedOperationException("ReportJobsExporter.isToProcess");
    }

    public void process() {
        throw new UnsupportedOperationException("ReportJobsExporter.process");
    }

    protected void processResource(Resource resource) {
        throw new UnsupportedOperationException("ReportJobsExporter.processResource");
    }

    protected void processFolderResources(String folderURI) {
        throw new UnsupportedOperationException("ReportJobsExporter.processFolderResources");
    }

    protected void exportJobs(String reportUnitURI, List jobs) {
        throw new UnsupportedOperationException("ReportJobsExporter.exportJobs");
    }

    protected void writeIndexReportUnitEntry(String reportUnitURI) {
        throw new UnsupportedOperationException("ReportJobsExporter.writeIndexReportUnitEntry");
    }
}
