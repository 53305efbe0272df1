/*
 * Serves the pending report-run warning as plain text. The first request after
 * LicenseReportCounter flags the session gets the message and clears the flag; other requests get
 * an empty body.
 */
package com.brirenex.ji.license;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class ReportExecutionCountController extends MultiActionController {

    private LicenseReportCounter reportCounter;

    public void setLicenseReportCounter(LicenseReportCounter licenseReportCounter) {
        reportCounter = licenseReportCounter;
    }
    
    /**
     * Writes straight to the response and returns null so no view is rendered. Removing the
     * attribute makes each warning show only once.
     */
    public ModelAndView reportExecutionCountMessage(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String executionsRemainingMsgWithPrefix = "";
        Object showReportRunsWarning = req.getSession().getAttribute(LicenseReportCounter.SHOW_REPORT_RUNS_WARNING);

        if (showReportRunsWarning != null) {
            req.getSession().removeAttribute(LicenseReportCounter.SHOW_REPORT_RUNS_WARNING);
            executionsRemainingMsgWithPrefix = reportCounter.getRunsAboveWarningThresholdMessage();
        }

        res.setHeader("Content-Type", "text/plain;charset=" + "UTF-8");
        PrintWriter out = res.getWriter();
        out.print(executionsRemainingMsgWithPrefix);
        out.flush();

        return null;
    }

}
