/*
 * Collection component typed "filters"; the type is handed to CollectionComponent's constructor
 * rather than set afterwards, and the copy constructor passes everything to the superclass.
 */
package com.brirenex.ji.adhoc_engine.view.filters;

import com.brirenex.ji.adhoc_engine.view.CollectionComponent;
import com.brirenex.ji.adhoc_engine.view.Component;

public class FiltersPanelComponent extends CollectionComponent {

    public static final String COMPONENT_TYPE = "filters";

    public FiltersPanelComponent() {
        super(COMPONENT_TYPE);
    }

    public FiltersPanelComponent(Component original) {
        super(original);
    }


}
