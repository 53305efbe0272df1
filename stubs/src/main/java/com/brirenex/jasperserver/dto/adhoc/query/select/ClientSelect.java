/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.select.ClientSelect,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.select;

import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryAggregatedField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryField;
import java.util.List;

public class ClientSelect {
    private List<ClientQueryField> fields;
    private List<ClientQueryField> distinctFields;
    private List<ClientQueryAggregatedField> aggregations;

    public List<ClientQueryField> getFields() {
        return fields;
    }

    public ClientSelect setFields(List<ClientQueryField> fields) {
        this.fields = fields;
        return this;
    }

    public List<ClientQueryField> getDistinctFields() {
        return distinctFields;
    }

    public ClientSelect setDistinctFields(List<ClientQueryField> distinctFields) {
        this.distinctFields = distinctFields;
        return this;
    }

    public List<ClientQueryAggregatedField> getAggregations() {
        return aggregations;
    }

    public ClientSelect setAggregations(List<ClientQueryAggregatedField> aggregations) {
        this.aggregations = aggregations;
        return this;
    }
}
