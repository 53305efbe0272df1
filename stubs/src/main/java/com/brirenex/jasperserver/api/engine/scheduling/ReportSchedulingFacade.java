/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.ReportSchedulingFacade,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;

public class ReportSchedulingFacade implements ReportSchedulingService, ReportSchedulingInternalService {

    private ReportJobsPersistenceService persistenceService;
    private ReportJobsInternalService jobsInternalService;

    public ReportJobsPersistenceService getPersistenceService() {
        return persistenceService;
    }

    public void setPersistenceService(ReportJobsPersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public ReportJobsInternalService getJobsInternalService() {
        return jobsInternalService;
    }

    public void setJobsInternalService(ReportJobsInternalService jobsInternalService) {
        this.jobsInternalService = jobsInternalService;
    }

    public void removeReportUnitJobs(String reportUnitURI) {
        throw new UnsupportedOperationException("ReportSchedulingFacade.removeReportUnitJobs");
    }

    protected void setSummaryRuntimeInformation(ExecutionContext context, List jobs) {
        throw new UnsupportedOperationException("ReportSchedulingFacade.setSummaryRuntimeInformation");
    }

    protected void unscheduleJobs(long[] jobIds) {
        throw new UnsupportedOperationException("ReportSchedulingFacade.unscheduleJobs");
    }
}
