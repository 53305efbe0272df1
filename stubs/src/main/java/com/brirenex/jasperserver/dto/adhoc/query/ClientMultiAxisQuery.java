/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientMultiAxisQuery,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientMultiAxisGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import java.util.ArrayList;
import java.util.List;

public class ClientMultiAxisQuery extends ClientQuery {
    private ClientMultiAxisGroupBy groupBy;
    private List<ClientOrder> orderBy;

    @Override
    public ClientMultiAxisGroupBy getGroupBy() {
        return groupBy;
    }

    public ClientMultiAxisQuery setGroupBy(ClientMultiAxisGroupBy groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    @Override
    public List<ClientOrder> getOrderBy() {
        return orderBy;
    }

    public ClientMultiAxisQuery setOrderBy(List<? extends ClientOrder> orderBy) {
        this.orderBy = orderBy == null ? null : new ArrayList<ClientOrder>(orderBy);
        return this;
    }

    @Override
    public List<ClientField> getSelectedFields() {
        List<ClientField> result = super.getSelectedFields();
        if (groupBy != null) {
            for (ClientLevelAxis axis : groupBy.getAxes()) {
                if (axis != null && axis.getItems() != null) {
                    for (ClientQueryLevel level : axis.getItems()) {
                        result.add(level);
                    }
                }
            }
        }
        return result;
    }
}
