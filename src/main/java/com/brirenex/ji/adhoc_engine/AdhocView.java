/*
 * Pairs an application query with the view component that presents it; both setters return this,
 * so a view can be built in one chained expression.
 */
package com.brirenex.ji.adhoc_engine;

import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.view.Component;

public class AdhocView {
    AppQuery query;
    Component component;

    public AppQuery getQuery() {
        return query;
    }

    public AdhocView setQuery(AppQuery query) {
        this.query = query;
        return this;
    }

    public Component getComponent() {
        return component;
    }

    public AdhocView setComponent(Component component) {
        this.component = component;
        return this;
    }
}
