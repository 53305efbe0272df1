package com.brirenex.ji.adhoc.report;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.ArrayList;
import java.util.List;

/**
 * What a report generated from an ad hoc view is to be: its name, label and description, the
 * folder it goes to, the view it is made from, the template and generator to use, and resources
 * to add to it. Without a location the report is a local one of the view.
 */
public class ReportDetails {
    private String name;
    private String label;
    private String description;
    private String location;
    private String sourceURI;
    private String template;
    private boolean overwrite;
    private boolean errorReport;
    private ReportGeneratorInfo generator;
    private List<ResourceReference> additionalResources = new ArrayList<ResourceReference>();

    public ReportDetails() {
    }

    public ReportDetails(String name, String sourceURI, String location) {
        this.name = name;
        this.sourceURI = sourceURI;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The repository folder of the report.
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The URI of the ad hoc view the report is made from.
     */
    public String getSourceURI() {
        return sourceURI;
    }

    public void setSourceURI(String sourceURI) {
        this.sourceURI = sourceURI;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Whether an existing report at the same place may be replaced.
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Set when the report had to be made as an error report, because the view could not be used.
     */
    public boolean isErrorReport() {
        return errorReport;
    }

    public void setErrorReport(boolean errorReport) {
        this.errorReport = errorReport;
    }

    public ReportGeneratorInfo getGenerator() {
        return generator;
    }

    public void setGenerator(ReportGeneratorInfo generator) {
        this.generator = generator;
    }

    public List<ResourceReference> getAdditionalResources() {
        return additionalResources;
    }

    public void setAdditionalResources(List<ResourceReference> additionalResources) {
        this.additionalResources = additionalResources != null ? additionalResources : new ArrayList<ResourceReference>();
    }
}
