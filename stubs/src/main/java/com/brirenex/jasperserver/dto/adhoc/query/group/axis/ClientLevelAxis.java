/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group.axis;

import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientExpandable;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import com.fasterxml.jackson.annotation.JsonSetter;
import java.util.List;

public class ClientLevelAxis extends ClientAxis<ClientQueryLevel> {
    private List<ClientExpandable> expansions;

    @Override
    public ClientLevelAxis setItems(List<ClientQueryLevel> items) {
        super.setItems(items);
        return this;
    }

    /**
     * In JSON the aggregations level is the level of id "__levelAggregations__".
     */
    @JsonSetter("items")
    private void setJsonItems(List<ClientQueryLevel> items) {
        for (int i = 0; items != null && i < items.size(); i++) {
            if ("__levelAggregations__".equals(items.get(i).getId())) {
                items.set(i, new ClientQueryLevel.ClientLevelAggregationsRef().setFieldName(items.get(i).getFieldName()));
            }
        }
        setItems(items);
    }

    public List<ClientExpandable> getExpansions() {
        return expansions;
    }

    public ClientLevelAxis setExpansions(List<ClientExpandable> expansions) {
        this.expansions = expansions;
        return this;
    }
}
