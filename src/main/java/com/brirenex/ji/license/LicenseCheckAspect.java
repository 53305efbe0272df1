/*
 * Wraps Spring beans with AspectJ advice that enforces the license and counts report runs against
 * the limits held by LicenseReportCounter. Web service repository and scheduler calls are refused
 * unless the license was accepted and the manager is not in shutdown state. Report unit executions
 * are checked before they run and counted after they return, unless they come from a dashboard
 * viewer, are non-HTML exports of a temporary report unit, or were served from a populated data
 * snapshot. Dashboard loads and ad hoc or dashboard designer requests are counted after they
 * finish. The license status is read once per instance, and the last counted request id is held in
 * a static field shared by all instances.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.Argument;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.Request;
import com.brirenex.jasperserver.ws.xml.Unmarshaller;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.data.cache.DataCacheHandler;
import net.sf.jasperreports.engine.ReportContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.execution.RequestContextHolder;

/**
 * Being abstract, the class is never instantiated directly, so any advising instance is one of its
 * subclasses.
 */
@Aspect
public abstract class LicenseCheckAspect {
    /**
     * Session attribute names, probed in this order by checkAdhocAndDashboardSessions to find the
     * resource open in a designer.
     */
    public static final String DASHBOARD_REPORT = "dashboardReport";
    public static final String ADHOC_REPORT = "adhocReport";
    /**
     * The presence of this request parameter marks a temporary dashboard run, which
     * checkDashboardExecutions does not count.
     */
    public static final String RUN_TEMP_DASHBOARD = "runTempDashboard";
	/**
	 * The presence of this parameter marks a dashboard viewer run. It is looked up in the report
	 * context and in the web flow request parameters.
	 */
	public static final String DASHBOARD_VIEWER = "dashboardViewer";
    /**
     * The parameter names and values below are read by isTempReportUnitExport.
     */
    public static final String ACTION_PARAMETER = "action";
    public static final String EXPORT_FORMAT_PARAMETER = "exportFormat";
    public static final String DISPLAY_TEMP_REPORT_UNIT_ACTION = "displayTempReportUnit";
    public static final String EXPORT_HTML = "html";

    protected static final Log log = LogFactory.getLog(LicenseCheckAspect.class);

    @Resource(name = "messageSource")
    private MessageSource messageSource;

    @Resource(name = "licenseReportCounter")
    private LicenseReportCounter licenseReportCounter;

    /**
     * This field must stay declared above licenseCheckStatus, because field initialisers run in
     * order and the next line calls licenseManager.
     */
    protected LicenseManager licenseManager = LicenseManager.getInstance();

    /**
     * The status is evaluated once when the instance is built and never refreshed, whereas the
     * shutdown state is asked for on every check.
     */
    private LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();

    /**
     * Holds the id of the last counted engine request, so a run with the same id as the one just
     * before it is not counted again. With ids r1, r1, r2, r1 it counts three runs.
     */
    private static String lastRequestId = "";

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Around(
        "execution(* com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext.list(String))" +
            " && bean(managementServiceImpl) && args(requestXmlString)"
    )
    public Object list(ProceedingJoinPoint point, String requestXmlString) throws Throwable {
        // The license check runs before the request XML is parsed, so an unaccepted license fails
        // even on malformed input.
        checkLicenseAccepted();
        StringReader reader = new StringReader(requestXmlString);
        Request request = (Request) Unmarshaller.unmarshal(
            Request.class, reader);

        // The match is exact and case sensitive, so only the value "true" requires the ad hoc
        // feature.
        if (getArgumentValue("LIST_DATASOURCES", request.getArguments()) != null
            && getArgumentValue("LIST_DATASOURCES", request.getArguments()).equals("true")) {
            if (!LicenseManager.isAdHocFeatureSupported()) {
                // The same message is logged and thrown, so the caller and the server log agree.
                log.error(getMessageSource().getMessage("LIC_014_feature.not.licensed.domains", null, LocaleContextHolder.getLocale()));
                throw new LicenseException(getMessageSource().getMessage("LIC_014_feature.not.licensed.domains", null, LocaleContextHolder.getLocale()));
            }
        }
        return point.proceed();
    }

    @Around(
        "execution(* com.brirenex.jasperserver.api.engine.common.service.EngineService.execute" +
            "(com.brirenex.jasperserver.api.common.domain.ExecutionContext," +
            " com.brirenex.jasperserver.api.engine.common.domain.Request))" +
            " && bean(engineService) && args(executionContext, request)"
    )
    public Object runReport(ProceedingJoinPoint call, ExecutionContext executionContext,
            com.brirenex.jasperserver.api.engine.common.domain.Request request) throws Throwable {
        // Any engine request other than a report unit request goes through with no license check
        // and no count.
        if (!(request instanceof ReportUnitRequest)) {
            return call.proceed();
        }
        ReportUnitRequest reportUnitRequest = (ReportUnitRequest) request;
        try {
            LicenseManager.checkRunReportSupported(executionContext, reportUnitRequest);
        } catch (LicenseException ex) {
            // Wrapping the message in JSShowOnlyErrorMessage shows the user only the license
            // message.
            throw new JSShowOnlyErrorMessage(ex.getMessage());
        }
        // The context is taken before proceeding because the count decision below reads parameters
        // from it.
        ReportContext reportContext = reportUnitRequest.getReportContext();
        // Counting happens only after the report has run, so an exception from the run leaves the
        // counter untouched.
        Object result = call.proceed();

        // Example: action displayTempReportUnit with exportFormat pdf is skipped, while the same
        // action with html is counted.
        if (result != null && !isDashboardViewer(reportContext) && !isTempReportUnitExport(reportContext)) {

            boolean dataSnapshotWasUsed = false;
            // A run served from an already populated data snapshot does not count against the
            // limit.
            if (reportContext.containsParameter("net.sf.jasperreports.data.cache.handler")) {
                DataCacheHandler dataCacheHandler = (DataCacheHandler) reportContext.getParameterValue("net.sf.jasperreports.data.cache.handler");
                dataSnapshotWasUsed = dataCacheHandler.isSnapshotPopulated();
            }

            if (!dataSnapshotWasUsed) {
                // The limit is checked after the report has already executed, so when it is
                // reached the result is dropped and the error is thrown instead.
                if (licenseReportCounter.isReportRunsLimitReached()) {
                    throw new JSShowOnlyErrorMessage(licenseReportCounter.getRunsRevokedMessage());
                } else {
                    String requestId;
                    // The id is assigned inside the condition, and the count goes up only when it
                    // differs from the previous counted id.
                    if (!lastRequestId.equals(requestId = request.getId())) {
                        licenseReportCounter.incrementReportRuns();
                        lastRequestId = requestId;
                    }
                }
            }
        }
        return result;
    }

    @Around("execution(* com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext.*.*(..)) && bean(managementServiceImpl)")
    public Object executeMSCall(ProceedingJoinPoint call) throws Throwable {
         // Only license acceptance and shutdown state are checked here, with no feature check.
         checkLicenseAccepted();
         return call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.ws.axis2.scheduling.ReportSchedulerService.*.*(..)) && bean(proReportSchedulerServiceImpl)")
    public Object executeSchedulerCall(ProceedingJoinPoint call) throws Throwable {
         checkLicenseAccepted();
         return call.proceed();
    }
    @After("execution(com.brirenex.ji.adhoc.DashboardResource com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl.loadDashboard" +
            "(com.brirenex.jasperserver.api.common.domain.ExecutionContext, String))")
    public void checkDashboardExecutions() throws Throwable {
         RequestContext requestContext = RequestContextHolder.getRequestContext();
         // Only dashboardRuntimeFlow counts. Temporary dashboards and dashboard viewer requests
         // are excluded, and no request id deduplication applies, so each load counts once.
         if(requestContext.getActiveFlow().getId().equals("dashboardRuntimeFlow") && requestContext.getRequestParameters().get(RUN_TEMP_DASHBOARD) == null &&
                 !isDashboardViewer(requestContext)) {
             if (licenseReportCounter.isReportRunsLimitReached()) {
                 throw new JSShowOnlyErrorMessage(licenseReportCounter.getRunsRevokedMessage());
              } else {
                 licenseReportCounter.incrementReportRuns();
             }
         }
    }
    
    @After("execution(* com.brirenex.ji.adhoc.service.RequestMonitor.endRequest" +
            "(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, Exception))" +
            " && bean(adhocMonitor) && args(request, response, exception)"
    )      
    public void checkAdhocAndDashboardSessions(HttpServletRequest request, HttpServletResponse response, Exception exception) throws Throwable {
        // Requests that ended with an exception are neither checked nor counted.
        if(exception == null) {
        	String designerResourceUri = "";
        	String userIdentifier = SecurityContextHolder.getContext().getAuthentication().getName();
			// The dashboard attribute is checked before the ad hoc one, and the first non-null
			// resource wins.
			for (String designerReportType : Arrays.asList(DASHBOARD_REPORT, ADHOC_REPORT)) {
		        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource =
		                (com.brirenex.jasperserver.api.metadata.common.domain.Resource) LicenseUtils.getSessionAttribute(designerReportType, request);
		        if (resource != null) {
		        	designerResourceUri = resource.getURIString();
		        	break;
		        }
			}

            // Once the limit is reached, a user may keep working only on a resource whose designer
            // session the counter still holds as unexpired.
            if (licenseReportCounter.isReportRunsLimitReached()) {
				if (!licenseReportCounter.isResourceInDesignerSessions(designerResourceUri, userIdentifier)) {
					throw new JSShowOnlyErrorMessage(licenseReportCounter.getRunsRevokedMessage());
				}
			}
			if (StringUtils.isNotEmpty(designerResourceUri)) {
				// The counter adds a run only on the first access or after the previous session
				// expired, so repeated requests within a session cost nothing.
				licenseReportCounter.checkDashboardAndAdhocSessions(designerResourceUri, userIdentifier);
			}
        }
    }

    private void checkLicenseAccepted() throws LicenseException {
        // An accepted license can still be blocked by the manager's shutdown state. An unaccepted
        // license fails with the status's own message.
        if (licenseCheckStatus.isLicenseAccepted()) {
            if (licenseManager.isShutDownState()) {
                log.error(getMessageSource().getMessage("LIC_017_license.block.user", null, LocaleContextHolder.getLocale()));
                throw new LicenseException(getMessageSource().getMessage("LIC_017_license.block.user", null, LocaleContextHolder.getLocale()));
            }
        } else {
            log.error(licenseCheckStatus.getMessage());
            throw new LicenseException(licenseCheckStatus.getMessage());
        }
    }

    /**
     * Scans the raw list in order, casting each element to Argument, and returns the value of the
     * first argument whose name matches, or null when none does. A null argument name matches only
     * a null argumentName.
     */
    protected String getArgumentValue(String argumentName, List arguments) {
        Argument argument;
        for (int i=0; i<arguments.size(); i++) {
            argument = (Argument) arguments.get(i);
            //noinspection StringEquality
            if (argument.getName() == null?argument.getName() == argumentName:argument.getName().equals(argumentName)) {
                return argument.getValue();
            }
        }
        return null;
    }

	/**
	 * Any non-null value under dashboardViewer counts, whatever it is.
	 */
	private boolean isDashboardViewer(ReportContext reportContext) {
		return reportContext.getParameterValue(DASHBOARD_VIEWER) != null;
	}
	
	/**
	 * Returns false when the flow has no request parameters.
	 */
	private boolean isDashboardViewer(RequestContext requestContext) {
		return requestContext.getRequestParameters() != null 
				&& requestContext.getRequestParameters().get(DASHBOARD_VIEWER) != null;
	}

    /**
     * True only for the temporary report unit action paired with an explicit export format other
     * than html, and false when either parameter is missing.
     */
    private boolean isTempReportUnitExport(ReportContext reportContext) {
        String action = (String)reportContext.getParameterValue(ACTION_PARAMETER);
        String exportFormatParameter = (String)reportContext.getParameterValue(EXPORT_FORMAT_PARAMETER);
        return action!=null && action.equals(DISPLAY_TEMP_REPORT_UNIT_ACTION)
                && exportFormatParameter!=null && !exportFormatParameter.equals(EXPORT_HTML);
    }

}
