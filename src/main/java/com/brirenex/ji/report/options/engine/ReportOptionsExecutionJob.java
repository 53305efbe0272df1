/*
 * Runs a scheduled job whose source is a report options resource rather than a report. Every run
 * is gated on a license check. The options are loaded during job initialization and then used to
 * resolve the actual report URI, the repository link label and the input values. Parameters are
 * layered with report input-control defaults first, options values next and job parameters last,
 * each later layer overriding earlier keys. Ad hoc report units are refused, and clear() drops the
 * loaded options.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionJob;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReportOptionsExecutionJob extends ReportExecutionJob
{
	private static final Log log = LogFactory.getLog(ReportOptionsExecutionJob.class);
	public static final String SCHEDULER_CONTEXT_KEY_REPORT_OPTIONS_SERVICE_NAME = "reportOptionsServiceName";
	public static final String ADHOC_ENGINE_SERVICE_BEAN = "adhocEngineService";

	protected ReportOptions reportOptions;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException, LicenseException
	{
		// A refused license stops the job before any report work, and the license message is
		// carried in the thrown exception.
		final LicenseManager licenseManager = LicenseManager.getInstance();		
		LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
		if (licenseCheckStatus.isLicenseAccepted()) {
			super.execute(context);
		} else {
			throw new LicenseException(licenseCheckStatus.getMessage());
		}
	}
	
	@Override
	protected void initJobExecution() {
		super.initJobExecution();

		String ownerURI = jobDetails.getSource().getReportUnitURI();
		// The job source URI names the options resource, so the options are loaded from it;
		// getReportUnitURI and getRepositoryLinkDescription rely on this field once it is set.
		reportOptions = getReportOptionsService().loadReportOptions(executionContext, ownerURI, true);
	}
	
	protected ReportOptionsService getReportOptionsService() {
		// The service bean name is read from the scheduler context, so that context must hold the
		// reportOptionsServiceName key.
		String serviceBeanName = schedulerContext.getString( SCHEDULER_CONTEXT_KEY_REPORT_OPTIONS_SERVICE_NAME );
		return applicationContext.getBean(serviceBeanName, ReportOptionsService.class);
	}
	
	protected Map collectReportParameters() {
		Map params = new HashMap();

    	// start with the default values of the report's input controls
		ReportInputControlsInformation info = getAdhocEngineService().getReportInputControlsInformation(executionContext, reportUnit.getURIString(), Collections.emptyMap());
    	if (info != null && info.getDefaultValuesMap() != null) 
    		params.putAll(info.getDefaultValuesMap());

    	// then use the report options input values
    	if (reportOptions != null && reportOptions.getInputValues() != null) //order is important
    		params.putAll( reportOptions.getInputValues() );
		
    	// job parameters override the values above
    	Map jobParams = jobDetails.getSource().getParametersMap();
    	// For a key region with default A, options value B and job value C, the putAll calls leave
    	// C; with no job value, the options' B wins.
    	if (jobParams != null && !jobParams.isEmpty())
    		params.putAll( jobParams );

    	// add any additional parameters
    	putAdditionalParameters(params);
    	
		return params;
	}
	
	@Override
	protected void clear() {
		// After this reset, getReportUnitURI and getRepositoryLinkDescription fall back to the
		// superclass values until options are loaded again.
		reportOptions = null;
		super.clear();
	}

	@Override
	protected String getReportUnitURI() {
		// When options are loaded, the report to execute is the one their report reference points
		// to, not the options resource itself.
		if (reportOptions == null)
			return super.getReportUnitURI();
		else
			return reportOptions.getReport().getReferenceURI();
	}
	
	@Override
	protected String getRepositoryLinkDescription() {
		String description;
		if (reportOptions == null)
			description = super.getRepositoryLinkDescription();
		else
			description = reportOptions.getLabel();
		return description;
	}
	
	@Override
	protected ReportUnitResult executeReport(PaginationParameters paginationParams) {
		// check if this is an ad hoc report
		if (reportUnit.getResourceType().endsWith("AdhocReportUnit")) {
			final String errorMessage = getMessage("log.error.cannot.run.adhocReport", null);
			log.error(errorMessage);
			
			exceptions.add(new ErrorDescriptor()
				.setMessage(errorMessage));
			
			// Returning null after recording the error skips the superclass execution for ad hoc
			// units.
			return null;		
		}
		
		return super.executeReport(paginationParams);
	}

	protected EngineService getAdhocEngineService() {
		return (EngineService) applicationContext.getBean(ADHOC_ENGINE_SERVICE_BEAN);
	}
	
	protected boolean fromSameOrganization(User user1, User user2) {
		String user1TenantId = user1 != null ? user1.getTenantId() : null;
		String user2TenantId = user2 != null ? user2.getTenantId() : null;
		// The == test lets two null tenant ids, including those of null users, count as the same
		// organization; null against "org1" gives false.
		return user1TenantId == user2TenantId || (user1TenantId != null && user1TenantId.equals(user2TenantId));
	}
}
