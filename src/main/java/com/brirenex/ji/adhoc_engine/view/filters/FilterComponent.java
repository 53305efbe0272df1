/*
 * Filter component typed "filter" that carries reference, label, format and format id plus a
 * readOnly flag in the inherited property store. It implements the same three interfaces as
 * BaseFieldComponent but writes its own accessors with the same key strings, so a filter and a
 * field keep these values under identical names.
 */
package com.brirenex.ji.adhoc_engine.view.filters;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.FormattableComponent;
import com.brirenex.ji.adhoc_engine.view.LabeledComponent;
import com.brirenex.ji.adhoc_engine.view.ReferenceableComponent;

/**
 * Binding the interfaces to FilterComponent makes each setter return this class, which allows
 * chained calls.
 */
public class FilterComponent extends BaseComponent<FilterComponent> implements ReferenceableComponent<FilterComponent>,
        FormattableComponent<FilterComponent>, LabeledComponent<FilterComponent> {

    public static final String COMPONENT_TYPE = "filter";

    public static final String FILTER_READ_ONLY = "readOnly";

    public FilterComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    public FilterComponent(Component original) {
        super(original);
    }

    @Override
    public String getReference() {
        return (String) getProperty("reference");
    }

    @Override
    public FilterComponent setReference(String reference) {
        setProperty("reference", reference);
        return this;
    }

    /**
     * Named like a boolean test but returns a Boolean cast from the property; a null value comes
     * back as null and throws NullPointerException if unboxed.
     */
    public Boolean isReadOnly() {
        return (Boolean) getProperty(FILTER_READ_ONLY);
    }

    public FilterComponent setReadOnly(Boolean readOnly) {
        setProperty(FILTER_READ_ONLY, readOnly);
        return this;
    }

    @Override
    public String getLabel() {
        return (String) getProperty("label");
    }

    @Override
    public FilterComponent setLabel(String label) {
        setProperty("label", label);
        return this;
    }

    @Override
    public String getFormat() {
        return (String) getProperty("format");
    }

    @Override
    public FilterComponent setFormat(String format) {
        setProperty("format", format);
        return this;
    }

    @Override
    public String getFormatId() {
        return (String) getProperty("formatId");
    }

    @Override
    public FilterComponent setFormatId(String formatId) {
        setProperty("formatId", formatId);
        return this;
    }
}
