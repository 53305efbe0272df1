/*
 * Runs a scheduled report job whose source URI may name either a report unit or a saved report
 * options resource. initJobExecution loads the report options for that source URI into
 * reportOptions, and later steps depend on that field. When options are loaded, they replace the
 * report URI and link label, and their input values join the parameter map between the report's
 * defaults and the job's own parameters. When reportOptions is null, the parent's behaviour
 * applies. clear drops the options for the next run, and ad hoc report units are refused with a
 * logged error instead of being executed.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ExceptionInfo;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionJob;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportOptionsExecutionJob extends ReportExecutionJob {
	private static final Log log = LogFactory.getLog(ReportOptionsExecutionJob.class);

    
	/**
	 * Scheduler context key whose value is the Spring bean name of the ReportOptionsService used
	 * by getReportOptionsService.
	 */
	public static final String SCHEDULER_CONTEXT_KEY_REPORT_OPTIONS_SERVICE_NAME = "reportOptionsServiceName";

	
    public static final String ADHOC_ENGINE_SERVICE_BEAN = "adhocEngineService";

    
    /**
     * Set by initJobExecution and reset by clear, so it holds options only during the current
     * execution and is null when the source has none.
     */
    protected ReportOptions reportOptions;

    
	protected void initJobExecution() {
		super.initJobExecution();
		
		String ownerURI = jobDetails.getSource().getReportUnitURI();
		// Must run after the parent's initialisation, because it reads jobDetails and
		// executionContext.
		reportOptions = getReportOptionsService().loadReportOptions(executionContext, ownerURI, true);
	}


	protected ReportOptionsService getReportOptionsService() {
		// The service is looked up on every call, so the bean name in the scheduler context
		// decides which implementation is used.
		String serviceBeanName = (String) schedulerContext.getString(SCHEDULER_CONTEXT_KEY_REPORT_OPTIONS_SERVICE_NAME);
		return (ReportOptionsService) applicationContext.getBean(serviceBeanName, ReportOptionsService.class);
	}
    
	
    /**
     * Builds the parameters in three layers, and each later putAll overwrites earlier keys: report
     * defaults, then options input values, then job parameters. For example, default year=2020,
     * options year=2021 and job year=2022 give 2022.
     */
    protected Map collectReportParameters() {
        Map params = new HashMap();
        
        // Passing an empty map asks for the input control information without any supplied values,
        // so the defaults map reflects the report alone.
        ReportInputControlsInformation info = getAdhocEngineService().getReportInputControlsInformation(
        		executionContext, reportUnit.getURIString(), Collections.emptyMap());
        if (info != null && info.getDefaultValuesMap() != null) {
        	params.putAll(info.getDefaultValuesMap());
        }
        if (reportOptions != null && reportOptions.getInputValues() != null) {
            params.putAll(reportOptions.getInputValues());
        }
        // Job parameters are applied last, so a value set on the job itself always wins over the
        // options and the defaults.
        Map jobParams = jobDetails.getSource().getParametersMap();
        if (jobParams != null && !jobParams.isEmpty()) {
            params.putAll(jobParams);
        }
        // The merged map is passed on last so that the parent's additional parameters are added to
        // it.
        putAdditionalParameters(params);
        
        return params;
    }
    
    
	protected void clear() {
		// The options are reset before the parent's cleanup so that a reused job instance starts
		// its next run without options.
		reportOptions = null;
		super.clear();
	}

	
	protected String getReportUnitURI() {
		// The job's source URI may be the options URI, so the report to run is taken from the
		// options' referenced report.
		return reportOptions == null ? super.getReportUnitURI() : reportOptions.getReport().getReferenceURI();
	}
	

	protected String getRepositoryLinkDescription() {
		// The repository link shows the options label when options are loaded, and the parent's
		// description otherwise.
		return reportOptions == null ? super.getRepositoryLinkDescription() : reportOptions.getLabel();
	}
	
    
    protected ReportUnitResult executeReport(Boolean ignorePagination) {
        // The check is a suffix match on the resource type string. It records the error in
        // exceptions and returns null instead of a result.
        if (reportUnit.getResourceType().endsWith("AdhocReportUnit")) { 
            //Ad hoc report units are not run
            String errorMessage = getMessage("log.error.cannot.run.adhocReport", null);
            log.error(errorMessage);
            exceptions.add(new ExceptionInfo(errorMessage, null));
            return null;
        }
        
        return super.executeReport(ignorePagination);
    }
	

	/**
	 * Looked up by the fixed bean name on each call, and used only to fetch the report's default
	 * input values.
	 */
	protected EngineService getAdhocEngineService() {
		return (EngineService) applicationContext.getBean(ADHOC_ENGINE_SERVICE_BEAN);
	}
}
