package com.brirenex.ji.adhoc.report;

import java.util.Map;

/**
 * The report generator chosen for a report, by id, and the values of its properties.
 */
public class ReportGeneratorInfo {
    private String id;
    private Map<String, Object> properties;

    public ReportGeneratorInfo() {
    }

    public ReportGeneratorInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * May be null when no property is given.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
