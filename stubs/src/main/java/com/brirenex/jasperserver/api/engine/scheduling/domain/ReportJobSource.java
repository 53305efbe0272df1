/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;
import java.util.Map;

public class ReportJobSource implements Serializable {

    private String reportUnitURI;
    private Map parametersMap;
    private Integer referenceHeight;
    private Integer referenceWidth;

    public String getReportUnitURI() {
        return reportUnitURI;
    }

    public void setReportUnitURI(String reportUnitURI) {
        this.reportUnitURI = reportUnitURI;
    }

    public Map getParametersMap() {
        return parametersMap;
    }

    public void setParametersMap(Map parametersMap) {
        this.parametersMap = parametersMap;
    }

    public Integer getReferenceHeight() {
        return referenceHeight;
    }

    public void setReferenceHeight(Integer referenceHeight) {
        this.referenceHeight = referenceHeight;
    }

    public Integer getReferenceWidth() {
        return referenceWidth;
    }

    public void setReferenceWidth(Integer referenceWidth) {
        this.referenceWidth = referenceWidth;
    }
}
