package com.brirenex.ji.jaxrs.reports;

import com.brirenex.ji.metadata.ReportGeneratorMetadata;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root "generator": the id and label of one report generator.
 */
@XmlRootElement(name = "generator")
public class GeneratorWrapper {

    private String id;
    private String label;

    /**
     * No-argument constructor needed by JAXB.
     */
    GeneratorWrapper() {
    }

    /**
     * A null generator gives an empty wrapper.
     */
    GeneratorWrapper(ReportGeneratorMetadata metadata) {
        if (metadata != null) {
            id = metadata.getId();
            label = metadata.getLabel();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
