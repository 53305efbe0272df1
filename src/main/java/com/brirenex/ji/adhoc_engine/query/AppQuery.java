/*
 * Read-only contract for an ad-hoc query: the select, grouping, source, filter, ordering, offset
 * and limit parts, plus the fields and parameters the query uses. Field lookup comes from the
 * resolver it extends, and traversal is delegated to a visitor through accept. The query shape is
 * reported as one of three query types.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.formula.GenericFieldResolver;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.QueryPostInitialize;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.group.GroupBy;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppQuery extends GenericFieldResolver<AppField>, QueryPostInitialize {

    public enum QueryType {
        FLAT_QUERY, MULTI_LEVEL_QUERY, MULTI_AXIS_QUERY
    }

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

    List<SourceFieldRef> getReferences(AppField field);

    List<SourceFieldRef> getReferences();

    List<String> getQueryFieldsIds();

    String generateFieldId(AppField field);

    void accept(QueryVisitor visitor);

    QueryType getType();

    default boolean isEmpty() {
        // A missing select counts as empty, and so does a select with neither plain fields nor
        // aggregations; a select holding only aggregations is not empty.
        boolean selectIsEmpty = getSelect() == null || (!getSelect().hasFields() && !getSelect().hasAggregations());
        boolean groupByIsEmpty = getGroupBy() == null || !getGroupBy().hasGroupItems();
        // Both parts must be empty; a query with a group item but no select fields still reports
        // false.
        return selectIsEmpty && groupByIsEmpty;
    }
}
