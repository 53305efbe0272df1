/*
 * Base for fluent builders producing a component C, with B the concrete builder that setters
 * return. It also holds filters that a subclass's build reads through getFilters.
 */
package com.brirenex.ji.adhoc_engine.view;

import com.google.common.collect.Lists;
import com.brirenex.ji.adhoc_engine.view.filters.FilterComponent;

import java.util.List;

public abstract class ComponentBuilder<B extends ComponentBuilder, C extends Component> {

    private List<FilterComponent> filters;

    public abstract C build();

    @SuppressWarnings("unchecked")
    public B filters(FilterComponent... filters) {
        // Each call replaces earlier filters; getFilters is null until this is called.
        this.filters = Lists.newArrayList(filters);
        return (B) this;
    }

    public List<FilterComponent> getFilters() {
        return filters;
    }

    public static FilterComponent filter(String reference) {
        return new FilterComponent().setReference(reference);
    }

}
