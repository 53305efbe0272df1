/*
 * Builds the metadata levels that describe a multi-level query's result: an all level when the
 * root level is AllLevel, one group level per group item that is not an AllGroup, then a detail
 * level when the select has fields, appended in that order. A group level lists its members only
 * if the shared member-index map already holds entries for its level when build runs.
 */
package com.brirenex.ji.remote.converter.dataset.multiLevel;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.AbstractClientDatasetLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetAllLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetDetailLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetFieldReference;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetGroupLevel;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryIgnoredAggregate;
import com.brirenex.ji.adhoc_engine.query.group.MultiLevelGroupBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ClientMetadataLevelBuilder {

    /**
     * Filled by build and returned as is; each call to build appends again.
     */
    private List<AbstractClientDatasetLevel> levels = new ArrayList<>();

    private AppMultiLevelQuery query;
    private Map<MultiLevelLevel, Map<String, Integer>> indexedGroupMembersByLevel;
    private MultiLevelLevel rootLevel;

    public ClientMetadataLevelBuilder(AppMultiLevelQuery query, MultiLevelLevel rootLevel, Map<MultiLevelLevel, Map<String, Integer>> indexedGroupMembersByLevel) {
        this.query = query;
        this.indexedGroupMembersByLevel = indexedGroupMembersByLevel;
        this.rootLevel = rootLevel;
    }

    public List<AbstractClientDatasetLevel> build() {
        // The all level refers to the select's aggregations.
        if(rootLevel.getType().equals(MultiLevelLevel.MultiLevelType.AllLevel))
            addAllLevel(query.getSelect().getAggregations());

        if (query.getGroupBy() != null) {
            addGroupsLevel(query.getGroupBy());
        }

        if(query.getSelect().hasFields())
            addDetailLevel(query.getSelect().getFields());

        return levels;
    }

    private void addGroupsLevel(MultiLevelGroupBy groupBy) {
        List<QueryGroupField> groupItems = groupBy.getGroupItems();
        // Walks the levels alongside the group items, starting at the root.
        MultiLevelLevel level = rootLevel;
        for (QueryGroupField queryGroup : groupItems) {
            if (queryGroup instanceof CommonQueryGroupField.AllGroup) {
                // An AllGroup adds no metadata level but still moves to the next level, so later
                // items look up the right members: for items [AllGroup, region], region uses
                // rootLevel.nextLevel().
                level = level.nextLevel();
            } else {
                ClientDatasetGroupLevel groupLevel = new ClientDatasetGroupLevel();
                groupLevel.setFieldRef(queryGroup.getName());
                groupLevel.setType(JavaAliasConverter.toAlias(queryGroup.getType()));
                // Every group level refers to the same set of aggregations.
                groupLevel.setFieldRefs(getQueryFieldNames(query.getSelect().getAggregations()));
                if (MapUtils.isNotEmpty(indexedGroupMembersByLevel.get(level))) {
                    // The key set is copied in insertion order, so a member's place in this list
                    // equals the memberIdx stored on the data nodes.
                    groupLevel.setMembers(new ArrayList<>(indexedGroupMembersByLevel.get(level).keySet()));
                }
                levels.add(groupLevel);
                level = level.nextLevel();
            }
        }
    }

    private void addAllLevel(List<QueryAggregatedField> aggregations) {
        ClientDatasetAllLevel allLevel = new ClientDatasetAllLevel();
        allLevel.setFieldRefs(getQueryFieldNames(aggregations));
        levels.add(allLevel);
    }

    private void addDetailLevel(List<QueryField> fields) {
        ClientDatasetDetailLevel level = new ClientDatasetDetailLevel();
        level.setFieldRefs(getQueryFieldNames(fields));
        levels.add(level);
    }

    private List<ClientDatasetFieldReference> getQueryFieldNames(List<? extends QueryField> queryFields) {
        if (CollectionUtils.isEmpty(queryFields)) {
            // Null or empty input gives null, not an empty list.
            return null;
        }

        List<ClientDatasetFieldReference> result = new ArrayList<>();
        for (QueryField field: queryFields) {
            ClientDatasetFieldReference fieldReference = new ClientDatasetFieldReference();
            fieldReference.setReference(field.getFieldReference());
            // The type is left out for ignored aggregates and for aggregate functions whose name
            // is None.
            if (includeFieldType(field)) {
                fieldReference.setType(JavaAliasConverter.toAlias(field.getType()));
            }
            result.add(fieldReference);
        }
        return result;
    }

    private boolean includeFieldType(QueryField field) {
        // True for any field that is not a QueryAggregateFunction; otherwise true only when its
        // function name differs from None's.
        boolean isNotNoneFunction = !(field instanceof QueryAggregateFunction)
                || !((QueryAggregateFunction)field).getAggregateFunction().equals(AggregateCreator.Function.None.toString());
        return !(field instanceof QueryIgnoredAggregate) && isNotNoneFunction;
    }

}
