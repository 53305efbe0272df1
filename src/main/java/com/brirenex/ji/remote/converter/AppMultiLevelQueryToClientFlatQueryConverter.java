/*
 * Converts a server multi-level query into a client multi-level query. toClient runs the base
 * conversion first, then sets the group-by and order-by from this class's own converters. Each
 * group field becomes a client group in its original order, with the all-group given a null id and
 * no data source field. Each server order becomes a generic ascending or descending field order.
 * newClientQuery supplies the empty ClientMultiLevelQuery instance for the base conversion.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientQueryGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.group.GroupBy;
import com.brirenex.ji.adhoc_engine.query.group.MultiLevelGroupBy;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class AppMultiLevelQueryToClientFlatQueryConverter extends BaseAppToClientQueryConverter<AppMultiLevelQuery, ClientMultiLevelQuery, ToClientConversionOptions>{

    @Override
    public ClientMultiLevelQuery toClient(AppMultiLevelQuery serverQuery, ToClientConversionOptions options) {
        // Group-by and order-by are set after the base conversion, so the values produced here are
        // the ones the returned query carries.
        ClientMultiLevelQuery clientQuery = super.toClient(serverQuery, options);
        clientQuery.setGroupBy(convert(serverQuery.getGroupBy(), options));
        clientQuery.setOrderBy(convertToOrder(serverQuery.getOrder(), options));
        return clientQuery;
    }

    @Override
    protected ClientQueryGroupBy convert(GroupBy serverGroupBy, ToClientConversionOptions options) {
        // The group-by must be a MultiLevelGroupBy or null; any other type fails this cast with a
        // ClassCastException, while null passes and is handled below.
        MultiLevelGroupBy flatGroupBy = (MultiLevelGroupBy) serverGroupBy;

        // A missing group-by or one with no items still yields an empty ClientQueryGroupBy rather
        // than null, so the client query always has a group-by object.
        if (flatGroupBy == null || CollectionUtils.isEmpty(flatGroupBy.getGroupItems())) return new ClientQueryGroupBy();

        List<ClientQueryGroup> queryGroups = new ArrayList<ClientQueryGroup>();
        // Groups are converted one by one and keep their server order.
        for (QueryGroupField group : flatGroupBy.getGroupItems()) {
            queryGroups.add(convert(group));
        }

        return new ClientQueryGroupBy().setGroups(queryGroups);
    }

    /**
     * Maps a single group field; the data source field goes through the inherited DataSourceField
     * conversion.
     */
    protected ClientQueryGroup convert(QueryGroupField queryGroup) {
        ClientQueryGroup clientQueryGroup;

        // The all-group goes out with a null id and no data source field. Every other group
        // carries both.
        if (queryGroup instanceof CommonQueryGroupField.AllGroup) {
            clientQueryGroup = new ClientQueryGroup.ClientAllGroup();
            clientQueryGroup.setId(null);
        } else {
            ClientDataSourceField clientField = convert(queryGroup.getDataSourceField());
            clientQueryGroup = new ClientQueryGroup()
                    .setDataSourceField(clientField)
                    .setId(queryGroup.getId());
        }
        return clientQueryGroup;
    }

    @Override
    protected ClientOrder convert(Order order, ToClientConversionOptions options) {
        ClientGenericOrder order1 = null;
        // A null order gives a null client order instead of failing on order.isAscending().
        if(order != null){
            order1 = new ClientGenericOrder().setAscending(order.isAscending()).setFieldReference(getFieldReference(order.getField()));
        }
        return (ClientOrder) order1;
    }

    @Override
    protected ClientMultiLevelQuery newClientQuery() {
        return new ClientMultiLevelQuery();
    }

    /**
     * Type name under which this converter's client resource is identified.
     */
    public String getClientResourceType() {
        return "multiLevelQuery";
    }
}
