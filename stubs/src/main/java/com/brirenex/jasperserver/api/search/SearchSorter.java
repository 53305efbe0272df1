/*
 * Stand-in for com.brirenex.jasperserver.api.search.SearchSorter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

/**
 * Orders a search; subclasses add the order and the projection the order needs.
 */
public abstract class SearchSorter {

    public void applyOrder(String type, ExecutionContext context, SearchCriteria criteria) {
        addOrder(type, context, criteria);
        addProjection(type, context, criteria);
    }

    protected abstract void addOrder(String type, ExecutionContext context, SearchCriteria criteria);

    protected abstract void addProjection(String type, ExecutionContext context, SearchCriteria criteria);
}
