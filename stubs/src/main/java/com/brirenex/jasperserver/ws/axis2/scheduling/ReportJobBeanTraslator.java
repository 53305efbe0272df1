/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.scheduling.ReportJobBeanTraslator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.axis2.scheduling;

import net.sf.jasperreports.engine.JasperReport;

import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.ws.scheduling.Job;

public class ReportJobBeanTraslator {

    private EngineService engine;

    /**
     * The main report of the report unit the job runs.
     */
    protected JasperReport getJobReport(Job job) {
        return engine.getMainJasperReport(null, job.getReportUnitURI());
    }

    public EngineService getEngine() {
        return engine;
    }

    public void setEngine(EngineService engine) {
        this.engine = engine;
    }
}
