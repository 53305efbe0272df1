/*
 * Builds a multi-level query: a static select, selectDistinct or selectAggregate factory starts a
 * fresh builder, groupBy and order are chained on it, and build turns the collected settings into
 * an AppMultiLevelQuery. Every part is created with the new query as its owner, and the finished
 * query is validated before it is returned.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.group.MultiLevelGroupBy;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AppMultiLevelQueryBuilder extends AppQueryBuilder<QueryField, QueryAggregatedField, AppMultiLevelQueryBuilder> {

    /**
     * Stays null until groupBy is called, and is handed to MultiLevelGroupBy as it is.
     */
    private Collection<QueryGroupField> groups;

    public static AppMultiLevelQueryBuilder select(List<QueryField> fields) {
        AppMultiLevelQueryBuilder qb = new AppMultiLevelQueryBuilder();
        qb.setFields(fields);
        return qb;
    }

    public static AppMultiLevelQueryBuilder select(QueryField... fields) {
        return select(Arrays.asList(fields));
    }

    public static AppMultiLevelQueryBuilder selectDistinct(List<QueryField> fields) {
        AppMultiLevelQueryBuilder qb = new AppMultiLevelQueryBuilder();
        qb.setDistinctFields(fields);
        return qb;
    }

    public static AppMultiLevelQueryBuilder selectDistinct(QueryField... fields) {
        return selectDistinct(Arrays.asList(fields));
    }

    public static AppMultiLevelQueryBuilder selectAggregate(List<QueryAggregatedField> aggregates) {
        AppMultiLevelQueryBuilder qb = new AppMultiLevelQueryBuilder();
        qb.setAggregates(aggregates);
        return qb;
    }

    public static AppMultiLevelQueryBuilder selectAggregate(QueryAggregatedField... aggregates) {
        return selectAggregate(Arrays.asList(aggregates));
    }

    public AppMultiLevelQueryBuilder groupBy(Collection<QueryGroupField> groups) {
        setGroups(groups);
        return this;
    }

    public AppMultiLevelQueryBuilder order(List<Order> orders) {
        setOrder(orders);
        return this;
    }

    /**
     * The varargs form wraps the array with Arrays.asList, a fixed-size view backed by the
     * caller's array.
     */
    public AppMultiLevelQueryBuilder groupBy(QueryGroupField... groups) {
        groupBy(Arrays.asList(groups));
        return this;
    }

    @Override
    public AppQuery build() {
        // The query is created before its parts so each part can receive it as owner, and the
        // order list is linked to it through getLinkedOrder. Offset is never set here and stays 0,
        // and validation runs only after every part is in place.
        AppMultiLevelQuery query = new AppMultiLevelQuery();
        query.setSelect(new FlatSelect(getFields(), getSelectType(), getAggregates(), query));
        query.setFrom(new FromSource(getDataSourceUri(), getCalculatedFields(), query));
        query.setGroupBy(new MultiLevelGroupBy(getGroups(), query));
        query.setWhere(new Where(getFilters(), getParameters(), query));
        query.setOrder(getLinkedOrder(query));
        query.setLimit(getLimit());

        validate(query);
        return query;
    }

    public Collection<QueryGroupField> getGroups() {
        return groups;
    }

    public void setGroups(Collection<QueryGroupField> groups) {
        this.groups = groups;
    }

}
