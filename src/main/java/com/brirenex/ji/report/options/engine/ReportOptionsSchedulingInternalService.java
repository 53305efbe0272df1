package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.engine.scheduling.ReportSchedulingInternalService;

/**
 * Enhances the ReportSchedulingInternalService interface with methods needed 
 * to support the Report Options feature.
 */
public interface ReportOptionsSchedulingInternalService extends ReportSchedulingInternalService {

    /**
     * Deletes the jobs whose source is this options URI and unschedules them.
     */
    void removeReportOptionsJobs(String reportOptionsURI);

    
    /**
     * Repoints jobs from the old options URI to the new one.
     */
    void updateReportOptionsURI(String oldURI, String newURI);
}
