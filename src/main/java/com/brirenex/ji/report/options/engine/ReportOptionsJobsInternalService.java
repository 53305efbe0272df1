/*
 * Extends the internal jobs service with deleting and re-pointing the jobs stored against a report
 * options URI.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.engine.scheduling.ReportJobsInternalService;

public interface ReportOptionsJobsInternalService extends ReportJobsInternalService {

    long[] deleteReportOptionsJobs(String optionsURI);

    
    long[] updateReportOptionsURI(String oldURI, String newURI);
}
