/*
 * Request object for running a query referenced by a resource, with a selected field, visible
 * fields, a format flag and optional extra parameters with their types; each setter returns the
 * same instance so calls can be chained.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.Map;

public class ICQueryExecution extends AbstractExecution<ICQueryExecution> {
    private ResourceReference query;
    private String selectedField;
    private String[] visibleFields;
    private boolean format;
    /**
     * Both parameter maps are transient, so Java serialization skips them and a deserialized
     * instance has null for each.
     */
    private transient Map<String, Object> extraParameters;
    private transient Map<String, Class<?>> extraParametersTypes;

    public ResourceReference getQuery() {
        return query;
    }

    public ICQueryExecution setQuery(ResourceReference query) {
        this.query = query;
        return this;
    }

    public String getSelectedField() {
        return selectedField;
    }

    public ICQueryExecution setSelectedField(String selectedField) {
        this.selectedField = selectedField;
        return this;
    }

    public String[] getVisibleFields() {
        return visibleFields;
    }

    /**
     * The array reference is stored as given, with no copy, so later changes to the caller's array
     * show through the getter.
     */
    public ICQueryExecution setVisibleFields(String[] visibleFields) {
        this.visibleFields = visibleFields;
        return this;
    }

    public Map<String, Object> getExtraParameters() {
        return extraParameters;
    }

    public ICQueryExecution setExtraParameters(Map<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
        return this;
    }

    public Map<String, Class<?>> getExtraParametersTypes() {
        return extraParametersTypes;
    }

    public ICQueryExecution setExtraParametersTypes(Map<String, Class<?>> extraParametersTypes) {
        this.extraParametersTypes = extraParametersTypes;
        return this;
    }

    public boolean isFormat() {
        return format;
    }

    /**
     * Left unset, the flag is false, the Java default for a boolean field.
     */
    public ICQueryExecution setFormat(boolean format) {
        this.format = format;
        return this;
    }
}
