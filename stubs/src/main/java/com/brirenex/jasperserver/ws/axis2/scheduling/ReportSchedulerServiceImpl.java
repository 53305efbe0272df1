/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.scheduling.ReportSchedulerServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call:
 * the jobs of a report listed through the scheduling service, as SOAP job summaries. The SOAP service (Axis makes one
 * per call, WEB-INF/server-config.wsdd) takes the properties of the bean reportSchedulerService.
 */
package com.brirenex.jasperserver.ws.axis2.scheduling;

import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.springframework.beans.BeanUtils;
import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.ws.scheduling.JobSummary;

public class ReportSchedulerServiceImpl extends ServletEndpointSupport {

    private ReportSchedulingService scheduler;

    @Override
    protected void onInit() throws ServiceException {
        BeanUtils.copyProperties(getApplicationContext().getBean("reportSchedulerService"), this);
    }

    public JobSummary[] getReportJobs(String reportURI) throws AxisFault {
        return toSummaryArray(getScheduler().getScheduledJobs(new ExecutionContextImpl(), reportURI));
    }

    /**
     * Id, label and source URI of each job.
     */
    protected JobSummary[] toSummaryArray(List jobs) {
        JobSummary[] summaries = new JobSummary[jobs == null ? 0 : jobs.size()];
        for (int i = 0; i < summaries.length; i++) {
            ReportJob job = (ReportJob) jobs.get(i);
            JobSummary summary = new JobSummary();
            summary.setId(job.getId());
            summary.setLabel(job.getLabel());
            summary.setReportUnitURI(job.getSource().getReportUnitURI());
            summaries[i] = summary;
        }
        return summaries;
    }

    public ReportSchedulingService getScheduler() {
        return scheduler;
    }

    public void setScheduler(ReportSchedulingService scheduler) {
        this.scheduler = scheduler;
    }
}
