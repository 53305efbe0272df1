/*
 * Stand-in for com.brirenex.jasperserver.ws.scheduling.Job,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.scheduling;

import java.io.Serializable;

public class Job implements Serializable {

    private String reportUnitURI;

    public String getReportUnitURI() {
        return reportUnitURI;
    }

    public void setReportUnitURI(String reportUnitURI) {
        this.reportUnitURI = reportUnitURI;
    }
}
