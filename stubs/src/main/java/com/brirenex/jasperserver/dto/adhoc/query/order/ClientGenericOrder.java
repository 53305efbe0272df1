/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.order;

import com.brirenex.jasperserver.dto.adhoc.query.ClientFieldReference;

public class ClientGenericOrder implements ClientOrder, ClientFieldReference {
    private Boolean ascending;
    private String fieldReference;
    private boolean aggregation;

    @Override
    public Boolean isAscending() {
        return ascending;
    }

    public ClientGenericOrder setAscending(Boolean ascending) {
        this.ascending = ascending;
        return this;
    }

    @Override
    public String getFieldReference() {
        return fieldReference;
    }

    public ClientGenericOrder setFieldReference(String fieldReference) {
        this.fieldReference = fieldReference;
        return this;
    }

    public boolean isAggregationLevel() {
        return aggregation;
    }

    public ClientGenericOrder setAggregation(boolean aggregation) {
        this.aggregation = aggregation;
        return this;
    }
}
