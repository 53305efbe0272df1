/*
 * Stand-in for com.brirenex.jasperserver.export.modules.scheduling.SchedulingModuleConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.scheduling;

import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

/**
 * Settings shared by the report jobs export and import modules.
 */
public class SchedulingModuleConfiguration {

    private RepositoryService repository;
    private ReportSchedulingService reportScheduler;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public ReportSchedulingService getReportScheduler() {
        return reportScheduler;
    }

    public void setReportScheduler(ReportSchedulingService reportScheduler) {
        this.reportScheduler = reportScheduler;
    }
}
