/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service;

public interface ReportInputControlInformation {

    String getParameterName();

    String getPromptLabel();

    String getDescription();

    Object getDefaultValue();

    void setDefaultValue(Object defaultValue);

    Class getValueType();

    Class getNestedType();
}
