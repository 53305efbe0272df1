/*
 * Resolves the report a scheduled job runs, adding support for jobs that point at report options.
 * When options exist at the job's URI, it loads them, follows their reference to the underlying
 * report unit and loads that unit's main JasperReport. Otherwise the parent class resolves the
 * report.
 */
package com.brirenex.ji.ws.axis2.scheduling;

import com.brirenex.jasperserver.ws.axis2.scheduling.ReportJobBeanTraslator;
import com.brirenex.jasperserver.ws.scheduling.Job;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import net.sf.jasperreports.engine.JasperReport;

public class ProReportJobBeanTraslator extends ReportJobBeanTraslator {

    private ReportOptionsService reportOptionsService;

    protected JasperReport getJobReport(Job job) {
        String reportURI = job.getReportUnitURI();

        JasperReport report;
        // Called with a null execution context, as is the options load below.
        if ( reportOptionsService.reportOptionsExists(null, reportURI) ) {
            report = getOptionsReport(reportURI);
        } else {
            report = super.getJobReport(job);
        }

        return report;
    }

    protected JasperReport getOptionsReport(String reportURI) {
        ReportOptions options = reportOptionsService.loadReportOptions(null, reportURI);
        // Options wrap a report unit: the report to compile is the one the options reference, not
        // the options URI itself.
        String reportUniURI = options.getReport().getReferenceURI();

        return getEngine().getMainJasperReport(null, reportUniURI);
    }

    public ReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }
}
