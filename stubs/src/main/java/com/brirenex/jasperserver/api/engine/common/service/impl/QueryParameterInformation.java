/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.impl.QueryParameterInformation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service.impl;

import java.util.List;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.QueryParameterDescriptor;

public class QueryParameterInformation implements ReportInputControlInformation {

    private final QueryParameterDescriptor descriptor;
    private final Class type;
    private String promptLabel;
    private String description;
    private Object defaultValue;

    /**
     * Throws ClassNotFoundException when the descriptor's parameter type names no class.
     */
    public QueryParameterInformation(QueryParameterDescriptor descriptor) throws ClassNotFoundException {
        this.descriptor = descriptor;
        this.type = descriptor.getParameterType() == null ? null : Class.forName(descriptor.getParameterType());
    }

    public QueryParameterDescriptor getQueryParameterDescriptor() {
        return descriptor;
    }

    public String getParameterName() {
        return descriptor.getParameterName();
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
        return descriptor.isCollection() ? List.class : typeClass();
    }

    public Class getNestedType() {
        return descriptor.isCollection() ? typeClass() : null;
    }

    private Class typeClass() {
        return type;
    }
}
