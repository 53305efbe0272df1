/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.scheduling.ReportSchedulerServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The scheduling SOAP service itself is not written here.
 */
package com.brirenex.jasperserver.ws.axis2.scheduling;

import java.util.List;

import org.apache.axis.AxisFault;

import com.brirenex.jasperserver.ws.scheduling.JobSummary;

public class ReportSchedulerServiceImpl {

    public JobSummary[] getReportJobs(String reportURI) throws AxisFault {
        throw new UnsupportedOperationException("Scheduling web service is not part of this stand-in");
    }

    protected JobSummary[] toSummaryArray(List jobs) {
        throw new UnsupportedOperationException("Scheduling web service is not part of this stand-in");
    }
}
