/*
 * Holds one input control's stored value, keyed by name, along with a ValidationError. All three
 * fields are set independently through setters, so a value and an error can both be present.
 */
package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.common.domain.ValidationError;

import java.io.Serializable;

/**
 * The stored value of one input control, or the error found for it.
 */
public class ReportOptionsValue implements Serializable {

    private String name;
    private Object value;
    private ValidationError error;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ValidationError getError() {
        return error;
    }

    public void setError(ValidationError error) {
        this.error = error;
    }
}
