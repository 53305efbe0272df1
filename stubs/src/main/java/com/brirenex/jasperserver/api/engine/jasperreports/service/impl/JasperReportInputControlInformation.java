/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JasperReportInputControlInformation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;

import net.sf.jasperreports.engine.JRParameter;

public class JasperReportInputControlInformation implements ReportInputControlInformation {

    private JRParameter reportParameter;
    private String promptLabel;
    private String description;
    private Object defaultValue;

    public JRParameter getReportParameter() {
        return reportParameter;
    }

    public void setReportParameter(JRParameter reportParameter) {
        this.reportParameter = reportParameter;
    }

    public String getParameterName() {
        return reportParameter == null ? null : reportParameter.getName();
    }

    public String getPromptLabel() {
        return promptLabel;
    }

    public void setPromptLabel(String promptLabel) {
        this.promptLabel = promptLabel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Class getValueType() {
        return reportParameter == null ? null : reportParameter.getValueClass();
    }

    public Class getNestedType() {
        return reportParameter == null ? null : reportParameter.getNestedType();
    }
}
