/*
 * Turns an AppMultiLevelQuery into an AdhocMultiLevelQuery. First the shared base steps set
 * paging, filter and parameters. Then the select's aggregations and detail fields are converted
 * and arranged into a chain of levels. Group-by items produce levels in order, then detail fields
 * add a trailing DISTINCT groups level or a details level, and each level is linked to the next.
 * Sort fields are computed last, from the levels already stored on the query and the user's order.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.query.AbstractMultiLevel;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AllLevel;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.query.GroupsLevel;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.DataSourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.group.MultiLevelGroupBy;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.select.Select;
import com.brirenex.ji.adhoc_engine.query.select.Select.SelectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.convert.converter.Converter;

public class MultiLevelAppToExecQueryConverter extends BaseAppToExecQueryConverter implements Converter<AppMultiLevelQuery, Query> {

    public MultiLevelAppToExecQueryConverter(AdhocMetadata metadata, AppExpressionEvaluator expressionEvaluator, FilterTimezoneTransformerFactory filterTimezoneTransformerFactory) {
        super(metadata, expressionEvaluator, filterTimezoneTransformerFactory);
    }

    @Override
    public Query convert(AppMultiLevelQuery appQuery) {
        FlatSelect appQuerySelect = appQuery.getSelect();
        AdhocMultiLevelQuery mQuery = new AdhocMultiLevelQuery();
        convertCommonQuery(appQuery, mQuery);

        // Aggregations and detail fields are converted separately, so each list has its own scope
        // for making ids unique.
        List<Field> aggregations = convertToAggregateFields(appQuerySelect.getAggregations());
        List<Field> fields = convertToDetailFields(appQuerySelect.getFields());

        List<MultiLevelLevel> levels = convertToMultiLevelLevels(appQuery.getGroupBy(), fields, aggregations, appQuerySelect.getType());

        mQuery.setLevels(levels);

        // Must come after setLevels, because the sort fields are read from mQuery.getLevels().
        mQuery.setSortFields(convertToSortFields(appQuery, mQuery));
        return mQuery;
    }

    /**
     * Example: group-by [AllGroup, region], aggregations [sum], fields [name], non-distinct select
     * gives AllLevel(sum) → GroupsLevel(region, sum) → DetailsLevel(name). With no group items an
     * AllLevel is added only if there are aggregations, and with no aggregations and no fields the
     * list is empty.
     */
    private List<MultiLevelLevel> convertToMultiLevelLevels(MultiLevelGroupBy groupBy, List<Field> fields, List<Field> aggregations, Select.SelectType selectType) {
        LinkedList<MultiLevelLevel> levels = new LinkedList<>();
        // Detail and aggregate fields are collected together so that group names can be checked
        // against both.
        List<Field> measures = new ArrayList<>();

        //for renaming if needed
        measures.addAll(fields);
        measures.addAll(aggregations);

        if (groupBy.hasGroupItems()) {
            // Only non-All groups take a depth, so the first real group gets depth 0 even when an
            // AllGroup comes before it.
            AtomicInteger depth = new AtomicInteger(0);
            for (QueryGroupField queryGroup : groupBy.getGroupItems()) {
                if (queryGroup instanceof CommonQueryGroupField.AllGroup) {
                    AllLevel allLevel = new AllLevel();
                    allLevel.setFieldsOnLevel(aggregations);
                    levels.add(allLevel);
                } else {
                    AdhocGroup adhocGroup = convertToGroupField(queryGroup, depth);
                    // Runs after convertToGroupField because it reads, and may change, the new
                    // group's name.
                    hackUpGroupName_deleteMeIfPossible(adhocGroup, queryGroup.getId(), measures);

                    GroupsLevel groupsLevel = new GroupsLevel(adhocGroup);
                    groupsLevel.setFieldsOnLevel(aggregations);
                    levels.add(groupsLevel);
                }
            }
        } else if (!CollectionUtils.isEmpty(aggregations)) {
            AllLevel allLevel = new AllLevel();
            allLevel.setFieldsOnLevel(aggregations);
            levels.add(allLevel);
        }

        // With DISTINCT and detail fields, the fields become a single GroupsLevel that groups on
        // all of them and has no fieldsOnLevel set; otherwise they become a DetailsLevel. With no
        // fields, no trailing level is added.
        if (selectType == SelectType.DISTINCT && !CollectionUtils.isEmpty(fields)) {
            GroupsLevel distinctGroups = new GroupsLevel(convertToAdhocGroups(fields));
            levels.add(distinctGroups);
        } else if (!CollectionUtils.isEmpty(fields)) {
            DetailsLevel detailsLevel = new DetailsLevel();
            detailsLevel.setFieldsOnLevel(fields);
            levels.add(detailsLevel);
        }

        // Links each level to the next one; the last level gets no next level. The cast requires
        // every level to be an AbstractMultiLevel.
        for (int i = 1; i < levels.size(); i++) {
            ((AbstractMultiLevel) levels.get(i - 1)).setNextLevel(levels.get(i));
        }
        return levels;
    }

    private AdhocGroup convertToGroupField(QueryGroupField queryGroupField, AtomicInteger depth) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        AdhocField field = (AdhocField) adhocMetadata.findField(queryGroupField.getFieldName());
        // The group takes the metadata field found by name and the query group field's display
        // name.
        AdhocGroup adhocGroup = new AdhocGroup(field, queryGroupField.getName());
        adhocGroup.setDepth(depth.getAndIncrement());
        adhocGroup.setCategorizerName(queryGroupField.getCategorizer());
        return adhocGroup;
    }

    /**
     * Adds the "_JRS_Group" suffix to a group without id whose name matches a measure name.
     */
    private void hackUpGroupName_deleteMeIfPossible(final AdhocGroup adhocGroup, String queryGroupId, List<Field> measures) {
        String queryGroupName = adhocGroup.getName();
        // A name that already ends with "_JRS_Group" is kept. Otherwise the suffix is added only
        // when the group has no id. Example: a group "amount" with a null id and a measure named
        // "amount" becomes "amount_JRS_Group". Each match sets the original name plus the suffix,
        // so several matches still add the suffix only once.
        if (queryGroupName != null && queryGroupName.endsWith("_JRS_Group")) {
            // Restore names if need it
            adhocGroup.setName(queryGroupName);
        } else if (Strings.isNullOrEmpty(queryGroupId)) {
            // add "_JRS_Group" if there is a matching measure name
            measures.stream().filter(field -> field.getName().equals(queryGroupName))
                    .forEach(field -> adhocGroup.setName(queryGroupName + "_JRS_Group"));
        }
    }


    /**
     * Each group is named by the field's id, which convertToDetailFields made unique within the
     * list.
     */
    private List<AdhocGroup> convertToAdhocGroups(List<Field> adhocFields) {
        return adhocFields.stream()
                .map(f -> new AdhocGroup((AdhocField) f, f.getId()))
                .collect(Collectors.toList());
    }

    private List<AdhocTableSortField> convertToSortFields(AppMultiLevelQuery appMultiLevelQuery, AdhocMultiLevelQuery query) {
        // Without detail fields no distinct level is built, so the select is not treated as DISTINCT here.
        SelectType selectType = appMultiLevelQuery.getSelect().hasFields() ? appMultiLevelQuery.getSelect().getType() : null;

        Map<String, AdhocTableSortField> groupSortFields = getGroupSortingFields(selectType, query);

        Map<String, AdhocTableSortField> userSortField = getUserSortFields(appMultiLevelQuery);

        Map<String, AdhocTableSortField> distinctSortFields = getDistinctSortingFields(selectType, query.getLevels());

        // Under DISTINCT, user sorts on fields that are not in the distinct level are dropped.
        if (selectType == SelectType.DISTINCT) {
            // retain only fields from 'distinct'
            userSortField.keySet().retainAll(distinctSortFields.keySet());
        }
        // Merge order is group sorts, then user sorts, then distinct sorts. Because of putIfAbsent
        // the first entry for a field name wins, so a user's descending sort on a grouped field is
        // replaced by the group's ascending sort.
        Map<String, AdhocTableSortField> sortFields = new LinkedHashMap<>();

        groupSortFields.forEach(sortFields::putIfAbsent);
        userSortField.forEach(sortFields::putIfAbsent);
        distinctSortFields.forEach(sortFields::putIfAbsent);

        return new ArrayList<>(sortFields.values());
    }

    /**
     * Return sort fields that are defined by last MultiLevelLevel when SelectType == DISTINCT
     */
    private Map<String, AdhocTableSortField> getDistinctSortingFields(SelectType selectType, List<? extends MultiLevelLevel> levels) {
        // Relies on the last level being the GroupsLevel built for DISTINCT; selectType is
        // DISTINCT here only when fields exist, which is when that level is built.
        if (selectType == SelectType.DISTINCT && !levels.isEmpty()) {
            final GroupsLevel distinctLevel = (GroupsLevel) Iterables.getLast(levels);
            return convertGroupsToSortingFields(distinctLevel.getGroupByList());
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Prepare sorting fields based on group fields
     */
    private Map<String, AdhocTableSortField> getGroupSortingFields(SelectType selectType, AdhocMultiLevelQuery query) {
        // Works on a copy so removing the distinct level does not change the query's levels; those
        // distinct groups are added after the user sorts instead.
        List<MultiLevelLevel> levels = new ArrayList<>(query.getLevels());
        if (selectType == SelectType.DISTINCT && !levels.isEmpty()) {
            levels.remove(levels.size() - 1);
        }

        List<AdhocGroup> groups = levels.stream()
                .filter(level -> level instanceof GroupsLevel)
                .flatMap(level -> ((GroupsLevel) level).getGroupByList().stream())
                .collect(Collectors.toList());

        return convertGroupsToSortingFields(groups);
    }

    private Map<String, AdhocTableSortField> convertGroupsToSortingFields(List<AdhocGroup> groups) {
        // Every group sorts ascending and is keyed by field name, so a field grouped twice keeps
        // one entry at its first position.
        return groups.stream()
                .map(field -> new AdhocTableSortField(field.getFieldName(), true))
                .collect(LinkedHashMap::new,
                        (map, field) -> map.put(field.getFieldName(), field),
                        Map::putAll);
    }

    /**
     * Get user sort fields
     */
    private Map<String, AdhocTableSortField> getUserSortFields(AppMultiLevelQuery query) {
        // With no order, or no detail fields in the select, there are no user sorts.
        if (query.getOrder() == null || !query.getSelect().hasFields()) {
            return new LinkedHashMap<>();
        } else {
            return query.getOrder().stream()
                    .map(order -> new AdhocTableSortField(getOrderFieldName(order.getField()), order.isAscending()))
                    .collect(LinkedHashMap::new,
                            (map, field) -> map.put(field.getFieldName(), field),
                            Map::putAll);
        }
    }

    private String getOrderFieldName(AppField field) {
        // A data-source reference sorts by its underlying field name; any other field sorts by its
        // own name.
        return field instanceof DataSourceFieldRef ? ((DataSourceFieldRef) field).getFieldName() : field.getName();
    }

}
