/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.QueryResourceGroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.Objects;

/**
 * Group whose rows come from a query.
 */
public class QueryResourceGroupElement extends AbstractResourceGroupElement<QueryResourceGroupElement> {
    private String query;

    public String getQuery() {
        return query;
    }

    public QueryResourceGroupElement setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(query, ((QueryResourceGroupElement) o).query);
    }
}
