/*
 * Wraps one report execution behind a dashlet. It returns the final JasperPrint with an optional
 * name override, and deletes the execution on dispose only when this wrapper owns it.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.remote.services.ReportExecution;
import com.brirenex.jasperserver.remote.services.RunReportService;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DashletReportExecution {

    private static final Log log = LogFactory.getLog(DashletReportExecution.class);
    private RunReportService runReportService;
    protected final ReportExecution reportExecution;

    private final String reportNameOverride;
    /**
     * When false, dispose leaves the execution in place for whoever else holds it.
     */
    private final boolean own;

    public DashletReportExecution(RunReportService runReportService, ReportExecution reportExecution, String reportNameOverride, boolean own) {
        this.runReportService = runReportService;
        this.reportExecution = reportExecution;
        this.reportNameOverride = reportNameOverride;
        this.own = own;
    }

    public ReportExecution getReportExecution() {
        return reportExecution;
    }

    public String getReportNameOverride() {
        return reportNameOverride;
    }

    /**
     * The execution must already have a final result. A null override, or one equal to the current
     * name, keeps the report's own name; otherwise the name is set on the print the execution
     * returned.
     */
    public JasperPrint getJasperPrint() {
        JasperPrint jasperPrint = reportExecution.getFinalReportUnitResult().getJasperPrint();
        if(reportNameOverride != null && !reportNameOverride.equals(jasperPrint.getName())){
            jasperPrint.setName(reportNameOverride);
        }
        if(log.isDebugEnabled()){
            log.debug("got report with " + jasperPrint.getPages().size() + " pages for " + reportExecution.getRequestId());
        }
        return jasperPrint;
    }

    public void dispose(){
        if(own){
            if(log.isDebugEnabled()){
                log.debug("disposing execution " + reportExecution.getRequestId() + " of " + reportExecution.getReportURI());
            }
            // Removes the execution by its request id. The debug line above reads the id and URI
            // before the deletion.
            runReportService.deleteReportExecution(reportExecution.getRequestId());
        }
    }
}
