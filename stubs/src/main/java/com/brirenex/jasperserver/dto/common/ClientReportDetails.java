/*
 * Stand-in for com.brirenex.jasperserver.dto.common.ClientReportDetails,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a report generator is asked to generate: label and location of the new report, its data source and template.
 */
@XmlRootElement(name = "reportDetails")
public class ClientReportDetails {
    private String label;
    private String location;
    private String dataSourceUri;
    private String template;

    public String getLabel() {
        return label;
    }

    public ClientReportDetails setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public ClientReportDetails setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getDataSourceUri() {
        return dataSourceUri;
    }

    public ClientReportDetails setDataSourceUri(String dataSourceUri) {
        this.dataSourceUri = dataSourceUri;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public ClientReportDetails setTemplate(String template) {
        this.template = template;
        return this;
    }
}
