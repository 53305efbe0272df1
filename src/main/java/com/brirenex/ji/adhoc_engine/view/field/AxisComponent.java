/*
 * Describes an axis as a component typed "axis", keeping its name in the inherited property store
 * under the key "name".
 */
package com.brirenex.ji.adhoc_engine.view.field;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.Component;

public class AxisComponent extends BaseComponent<AxisComponent> {

    public static final String COMPONENT_TYPE = "axis";

    public static final String AXIS_NAME = "name";

    public AxisComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    /**
     * Does not set the "axis" type itself; the type comes only from the superclass constructor.
     */
    public AxisComponent(Component original) {
        super(original);
    }

    public String getName() {
        return (String) getProperty(AXIS_NAME);
    }

    public AxisComponent setName(String name) {
        setProperty(AXIS_NAME, name);
        return this;
    }

}
