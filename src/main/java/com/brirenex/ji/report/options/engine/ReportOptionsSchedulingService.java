package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;

import java.util.List;

/**
 * Enhances the ReportSchedulingService interface with methods needed 
 * to support the Report Options feature.
 */
public interface ReportOptionsSchedulingService extends ReportSchedulingService {

    /**
     * Retrieves all the saved report jobs associated to a particular report options.  
     * <p>
     * <b>Note:</b> Unlike other getXXX methods in this interface, this method does 
     * not do a deep retrieval; it only fills in the job summary (any attempt to access the 
     * more detailed information in the returned jobs will result in a null attribute or bean).
     * <p>
     * In addition, the returned report jobs will only contain the summary runtime 
     * information (next fire date and whether the job is scheduled or not).
     * 
     * @param context the execution context under which to get the report jobs
     * @param optionsURI the URI of the report options for which to retrieve the jobs
     * @return a list of {@link ReportJob} instances, containing the user authorized saved job 
     * summaries for the report options requested
     */
    List getOptionsScheduledJobs(ExecutionContext context, String optionsURI);


    /**
     * Retrieves all the saved report jobs associated to a particular report unit, 
     * including any report jobs associated to one of the report unit's report options urls.  
     * <p>
     * <b>Note:</b> Unlike other getXXX methods in this interface, this method does 
     * not do a deep retrieval; it only fills in the job summary (any attempt to access the 
     * more detailed information in the returned jobs will result in a null attribute or bean).
     * <p>
     * In addition, the returned report jobs will only contain the summary runtime 
     * information (next fire date and whether the job is scheduled or not).
     * 
     * @param context the execution context under which to get the report jobs
     * @param reportURI the URI of the report unit and its report options for which to retrieve the jobs
     * @return a list of {@link ReportJob} instances, containing the user authorized saved job 
     * summaries for the report unit and its report options
     */
    List getReportAndOptionsScheduledJobs(ExecutionContext context, String reportURI);

}
