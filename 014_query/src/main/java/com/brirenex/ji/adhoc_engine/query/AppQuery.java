/*
 * Defines the contract of an ad hoc query: its select, group by, source, filter, ordering and
 * paging parts, plus views derived from them such as used fields, metadata fields, parameters and
 * field references. It also offers a visitor entry point, resolves fields through the resolver it
 * extends, and judges emptiness from select and group by alone.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.formula.GenericFieldResolver;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.group.GroupBy;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppQuery extends GenericFieldResolver<AppField> {
    enum QueryType {FLAT_QUERY, MULTI_LEVEL_QUERY, MULTI_AXIS_QUERY}

    FlatSelect getSelect();

    GroupBy getGroupBy();

    FromSource getFrom();

    Where getWhere();

    List<? extends Order> getOrder();

    int getOffset();

    Integer getLimit();

    List<AppField> getUsedFields();

    List<AppField> getQueryFields();

    List<DataSourceField> getAllMetadataFields();

    Set<DataSourceField> getUniqueMetadataFields();

    Map<String, Object> getParameters();

    List<SourceFieldRef> getReferences(AppField referenceable);

    List<SourceFieldRef> getReferences();

    List<String> getQueryFieldsIds();

    String generateFieldId(AppField field);

    void accept(QueryVisitor visitor);

    QueryType getType();

    /**
     * Only select and group by decide emptiness: a query with a source and a filter but no
     * selected fields, no aggregations and no group items still counts as empty, and a null part
     * counts as empty.
     */
    default boolean isEmpty() {
        boolean selectIsEmpty = getSelect() == null ||
                (!getSelect().hasFields() && !getSelect().hasAggregations());
        boolean groupByIsEmpty = getGroupBy() == null || !getGroupBy().hasGroupItems();
        return selectIsEmpty && groupByIsEmpty;
    }
}
