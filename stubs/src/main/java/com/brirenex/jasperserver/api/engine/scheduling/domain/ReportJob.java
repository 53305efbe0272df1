/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ReportJob implements Serializable {

    private long id;
    private String label;
    private ReportJobSource source;
    private Set<Byte> outputFormatsSet;
    private String outputTimeZone;
    private String outputLocale;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ReportJobSource getSource() {
        return source;
    }

    public void setSource(ReportJobSource source) {
        this.source = source;
    }

    /**
     * The job's report parameters are those of its source.
     */
    public void setReportParameters(Map<String, Object> reportParameters) {
        if (source == null) {
            source = new ReportJobSource();
        }
        source.setParametersMap(reportParameters);
    }

    public Set<Byte> getOutputFormatsSet() {
        return outputFormatsSet;
    }

    public void setOutputFormatsSet(Set<Byte> outputFormatsSet) {
        this.outputFormatsSet = outputFormatsSet;
    }

    public String getOutputTimeZone() {
        return outputTimeZone;
    }

    public void setOutputTimeZone(String outputTimeZone) {
        this.outputTimeZone = outputTimeZone;
    }

    public String getOutputLocale() {
        return outputLocale;
    }

    public void setOutputLocale(String outputLocale) {
        this.outputLocale = outputLocale;
    }
}
