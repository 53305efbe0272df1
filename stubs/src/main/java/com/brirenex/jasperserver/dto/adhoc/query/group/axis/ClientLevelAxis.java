/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group.axis;

import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientExpandable;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import java.util.List;

public class ClientLevelAxis extends ClientAxis<ClientQueryLevel> {
    private List<ClientExpandable> expansions;

    @Override
    public ClientLevelAxis setItems(List<ClientQueryLevel> items) {
        super.setItems(items);
        return this;
    }

    public List<ClientExpandable> getExpansions() {
        return expansions;
    }

    public ClientLevelAxis setExpansions(List<ClientExpandable> expansions) {
        this.expansions = expansions;
        return this;
    }
}
