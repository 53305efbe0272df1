/*
 * Builds an engine multi-level query from a client multi-level query, resolving field names
 * against data-source metadata. The entry point null-checks its arguments, validates the query and
 * creates a builder. It then lets the inherited convert(query, builder, dsMetadata) work on that
 * builder, and after that converts group-by, where and order-by into it in that sequence before
 * building. Groups are registered as they are converted, and order references are looked up among
 * the query fields before falling back to the metadata. With prototype scope behind a class-based
 * scoped proxy, each call made through the injected proxy is served by a new instance.
 */
package com.brirenex.ji.remote.converter;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientQueryGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.converter.ToAppQueryConverter;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.sorting.GenericOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.remote.query.analyzer.DataSourceMetadataCollector;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("ClientMultiLevelQuery")
@Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ClientFlatQueryToAppFlatQueryConverter extends BaseClientToAppQueryConverter implements ToAppQueryConverter<ClientMultiLevelQuery, AppMultiLevelQuery> {
    /**
     * Used only by the one-argument convert, to collect metadata from the query itself.
     */
    @Resource(name = "domainQueryDataSourceMetadataCollector")
    private DataSourceMetadataCollector defaultDataSourceMetadataCollector;

    public AppMultiLevelQuery convert(ClientMultiLevelQuery query) {
        // get() is applied to the collector's result without first checking it.
        return convert(query, defaultDataSourceMetadataCollector.getMetadata(query).get());
    }

    @Override
    public AppMultiLevelQuery convert(ClientMultiLevelQuery query, ImmutableDataSourceMetadata dsMetadata) throws JSException {
        Preconditions.checkNotNull(query);
        Preconditions.checkNotNull(dsMetadata);

        validateQuery(query);

        AppMultiLevelQueryBuilder builder = getQueryBuilder();

        // Runs before the clause conversions below, which read getDataSourceMetadata() and
        // getQueryFields().
        convert(query, builder, dsMetadata);

        // Group-by runs before order-by: group conversion calls registerField, while order
        // conversion reads getQueryFields().
        convert(query.getGroupBy(), builder);
        convert(query.getWhere(), builder);
        convert(query.getOrderBy(), builder);
        return (AppMultiLevelQuery) builder.build();
    }

    public void convert(ClientQueryGroupBy clientGroupBy, AppMultiLevelQueryBuilder builder) {
        if (clientGroupBy == null || clientGroupBy.getGroups() == null) {
            return;
        }
        // Lists.transform returns a lazy view. Copying it into a new list converts and registers
        // each group exactly once, here, before groupBy receives the list.
        List<QueryGroupField> queryGroups = Lists.newArrayList(Lists.transform(clientGroupBy.getGroups(),
                new Function<ClientQueryGroup, QueryGroupField>() {

                    public QueryGroupField apply(ClientQueryGroup clientGroup) {
                        return convert(clientGroup);
                    }
                }));
        builder.groupBy(queryGroups);
    }

    public QueryGroupField convert(ClientQueryGroup clientGroup) {
        // The all-group placeholder has no data-source field and is returned without registration.
        // Every other group resolves its field by name, is built with its id and categorizer, and
        // is registered.
        if (clientGroup instanceof ClientQueryGroup.ClientAllGroup) {
            return new CommonQueryGroupField.AllGroup();
        } else {
            DataSourceField dsField = getDataSourceMetadata().getField(clientGroup.getFieldName());
            QueryGroupField group = new CommonQueryGroupField(
                    clientGroup.getId(),
                    clientGroup.getCategorizer(),
                    dsField);
            registerField(group);
            return group;
        }
    }

    private void convert(List<ClientGenericOrder> orders, AppMultiLevelQueryBuilder builder) {
        // With no orders, setOrder is never called and the builder's order is left as it was.
        if (orders == null || orders.isEmpty()) {
            return;
        }
        List<Order> appOrder = new ArrayList<Order>();

        for (ClientGenericOrder order : orders) {
            // A reference is matched against the query fields first. On a miss it is treated as a
            // data-source field name and wrapped in a QueryField with a null id.
            AppField queryField = getQueryFields().get(order.getFieldReference());
            if (queryField == null) {
                queryField = new QueryField(null, getDataSourceMetadata().getField(order.getFieldReference()));
            }
            // A null ascending flag counts as descending: null or false gives GenericOrder(field,
            // false), and only true gives ascending.
            appOrder.add(new GenericOrder(queryField, order.isAscending() == null ? false : order.isAscending()));
        }
        builder.setOrder(appOrder);
    }

    @Override
    public AppMultiLevelQueryBuilder getQueryBuilder(){
        // Each call creates a new builder carrying the inherited validator.
        return new AppMultiLevelQueryBuilder().withValidator(getValidator());
    }
}
