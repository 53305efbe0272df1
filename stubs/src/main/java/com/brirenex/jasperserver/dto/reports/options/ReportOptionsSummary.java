/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports.options;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Short description of one saved report options resource.
 */
@XmlRootElement(name = "reportOptionsSummary")
public class ReportOptionsSummary {
    private String id;
    private String uri;
    private String label;

    public String getId() {
        return id;
    }

    public ReportOptionsSummary setId(String id) {
        this.id = id;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public ReportOptionsSummary setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public ReportOptionsSummary setLabel(String label) {
        this.label = label;
        return this;
    }
}
