/*
 * Field component typed "group"; its open type parameter lets subclasses such as LevelComponent
 * keep their own type through inherited setters.
 */
package com.brirenex.ji.adhoc_engine.view.field;

import com.brirenex.ji.adhoc_engine.view.Component;

public class GroupComponent<G extends GroupComponent<G>>  extends BaseFieldComponent<G> {

    public static final String COMPONENT_TYPE = "group";

    public GroupComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    public GroupComponent(Component original) {
        super(original);
    }

}
