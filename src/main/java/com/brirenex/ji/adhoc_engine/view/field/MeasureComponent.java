/*
 * Field component typed "measure" that adds an alignment string; together with the inherited field
 * setters, calls chain on MeasureComponent.
 */
package com.brirenex.ji.adhoc_engine.view.field;

import com.brirenex.ji.adhoc_engine.view.Component;

/**
 * a simple component that represents a measure field
 */
public class MeasureComponent extends BaseFieldComponent<MeasureComponent> {

    public static final String COMPONENT_TYPE = "measure";

    public static final String MEASURE_ALIGNMENT = "alignment";

    public MeasureComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    public MeasureComponent(Component original) {
        super(original);
    }

    public String getAlignment() {
        return (String) getProperty(MEASURE_ALIGNMENT);
    }

    /**
     * Stores the alignment as given; nothing here checks it against a set of allowed values.
     */
    public MeasureComponent setAlignment(String alignment) {
        setProperty(MEASURE_ALIGNMENT, alignment);
        return this;
    }
}
