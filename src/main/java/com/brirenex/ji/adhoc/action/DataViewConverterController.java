/*
 * Converts the AdhocReportUnit stored at the "reportUri" request parameter through the injected
 * AdhocUpgradeExecutor and answers with a JSON response. The flow is a blank-URI check, then a
 * repository load, then the conversion. A localized OK or error message is returned depending on
 * the result.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.action.vo.Response;
import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class DataViewConverterController extends BaseAjaxController {

    /**
     * Name of the parameter used to pass the {@link AdhocReportUnit} resource URI.
     */
    public static final String PARAM_REPORT_URI = "reportUri";

    private AdhocUpgradeExecutor adhocUpgradeExecutor;
    private RepositoryService repositoryService;

    /**
     * Returns the view path from crateResponse. The JSON body is left as a request attribute.
     */
    public String convert(HttpServletRequest req, HttpServletResponse res) {
        String reportUri = req.getParameter(PARAM_REPORT_URI);
        // A null, empty or whitespace-only URI is rejected with a fixed English message, not a
        // localized one.
        if (StringUtils.isBlank(reportUri)) {
            return errorResponse("The reportUri parameter is blank", req);
        }
        try {
            ExecutionContext executionContext = getExecutionContext(req);
            // If the resource is not an AdhocReportUnit, the cast throws. The catch below then
            // logs the failure and returns the localized failure message.
            AdhocReportUnit adhocReportUnit = (AdhocReportUnit) repositoryService.getResource(executionContext, reportUri);
            boolean success = adhocUpgradeExecutor.convert(executionContext, adhocReportUnit);
            if (!success) {
                return errorResponse(messageSource
                        .getMessage("ADH_CONVERSION_FAILED", null, LocaleContextHolder.getLocale()), req);
            }
            return okResponse(req);
        } catch (Exception e) {
            log.error("Conversion of AdhocReportUnit to AdhocDataView + ReportUnit failed", e);
            return errorResponse(messageSource.getMessage("ADH_CONVERSION_FAILED", null, LocaleContextHolder.getLocale()), req);
        }
    }

    /**
     * Wraps the localized success message in an OK response.
     */
    private String okResponse(HttpServletRequest req) {
        return crateResponse(Response.getOKResponse(messageSource.getMessage("ADH_JSON_CONVERSION_SUCCESS",
                null, LocaleContextHolder.getLocale())), req);
    }


    public void setAdhocUpgradeExecutor(AdhocUpgradeExecutor adhocUpgradeExecutor) {
        this.adhocUpgradeExecutor = adhocUpgradeExecutor;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }
}
