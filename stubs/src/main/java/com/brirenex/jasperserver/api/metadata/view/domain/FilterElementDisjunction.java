/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.view.domain.FilterElementDisjunction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

import java.util.ArrayList;
import java.util.List;

public class FilterElementDisjunction extends FilterElement {

    private final List<FilterElement> filterElements = new ArrayList<FilterElement>();

    public FilterElementDisjunction() {
        super(Type.DISJUNCTION, null, null);
    }

    public void addFilterElement(FilterElement element) {
        filterElements.add(element);
    }

    public List<FilterElement> getFilterElements() {
        return filterElements;
    }
}
