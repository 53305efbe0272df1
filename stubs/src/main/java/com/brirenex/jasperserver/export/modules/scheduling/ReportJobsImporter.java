/*
 * Stand-in for com.brirenex.jasperserver.export.modules.scheduling.ReportJobsImporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.scheduling;

import java.util.List;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;

public class ReportJobsImporter extends BaseImporterModule {

    protected SchedulingModuleConfiguration configuration;

    public SchedulingModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SchedulingModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public List<String> process() {
        throw new UnsupportedOperationException("ReportJobsImporter.process");
    }

    /**
     * A job is imported only for a report that is in the repository.
     */
    protected boolean checkReportUnit(String uri) {
        return configuration.getRepository().resourceExists(executionContext, uri, ReportUnit.class);
    }
}
