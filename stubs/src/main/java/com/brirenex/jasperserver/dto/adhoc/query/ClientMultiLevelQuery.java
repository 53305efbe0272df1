/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientQueryGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import java.util.List;

public class ClientMultiLevelQuery extends ClientQuery {
    private ClientQueryGroupBy groupBy;
    private List<ClientGenericOrder> orderBy;

    @Override
    public ClientQueryGroupBy getGroupBy() {
        return groupBy;
    }

    public ClientMultiLevelQuery setGroupBy(ClientQueryGroupBy groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    @Override
    public List<ClientGenericOrder> getOrderBy() {
        return orderBy;
    }

    @SuppressWarnings("unchecked")
    public ClientMultiLevelQuery setOrderBy(List<? extends ClientOrder> orderBy) {
        this.orderBy = (List<ClientGenericOrder>) orderBy;
        return this;
    }

    @Override
    public List<ClientField> getSelectedFields() {
        List<ClientField> result = super.getSelectedFields();
        if (groupBy != null && groupBy.getGroups() != null) {
            for (ClientQueryGroup group : groupBy.getGroups()) {
                result.add(group);
            }
        }
        return result;
    }
}
