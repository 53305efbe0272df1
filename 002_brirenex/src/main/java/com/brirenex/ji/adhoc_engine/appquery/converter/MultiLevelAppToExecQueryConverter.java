/*
 * Turns a multi-level app query into an executable AdhocMultiLevelQuery. convert first copies the
 * shared query parts. It then converts the detail and aggregate fields and builds an ordered chain
 * of levels from the group-by: an optional all-level, one groups-level per group item, and finally
 * either a distinct groups-level or a details-level. Sort fields are then derived from the levels
 * just built and merged with the user's order entries, with group keys first, user keys next and
 * distinct keys last. The sort step reads the levels stored on mQuery, so setLevels must run
 * before it.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.google.common.base.Optional;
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
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.AllLevel;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.query.GroupsLevel;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.DataSourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomField;
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.group.MultiLevelGroupBy;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.select.Select;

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
        // Aggregations and detail fields are converted once and reused by the level builder, where
        // the detail fields also act as name-clash candidates for group names.
        List<Field> aggregations = convertToAggregateFields(appQuerySelect.getAggregations());
        List<Field> fields = convertToDetailFields(appQuerySelect.getFields());
        List<MultiLevelLevel> levels = convertToMultiLevelLevels(appQuery.getGroupBy(),
                                                                        fields, aggregations, appQuerySelect.getType());
        mQuery.setLevels(levels);
        // Must follow setLevels, since the group and distinct sort keys are read back from the
        // levels stored on mQuery.
        mQuery.setSortFields(convertToSortFields(appQuery, mQuery));

        return mQuery;
    }

    /**
     * Builds the levels in execution order. Example: group items [AllGroup, region, city], detail
     * field name, aggregation sum and a non-distinct select give AllLevel(sum),
     * GroupsLevel(region, depth 0, sum), GroupsLevel(city, depth 1, sum), DetailsLevel(name). With
     * no group items and no aggregations, only the detail or distinct level can be added, and with
     * no fields either the list is empty.
     */
    private List<MultiLevelLevel> convertToMultiLevelLevels(MultiLevelGroupBy groupBy, List<Field> fields,
                                                            List<Field> aggregations, Select.SelectType selectType) {
        LinkedList<MultiLevelLevel> levels = new LinkedList<MultiLevelLevel>();

        // Holds the detail fields followed by the aggregations; it is used only to spot group
        // names that clash with a field name.
        List<Field> measures = new ArrayList<Field>();
        measures.addAll(fields);
        measures.addAll(aggregations);

        if (groupBy.hasGroupItems()) {
            // Shared counter that gives each non-all group the next depth; AllGroup items do not
            // take a depth.
            AtomicInteger depth = new AtomicInteger(0);

            for (QueryGroupField queryGroup: groupBy.getGroupItems()) {
                if (queryGroup instanceof CommonQueryGroupField.AllGroup) {
                    // add grouping max level
                    AllLevel allLevel = new AllLevel();
                    allLevel.setFieldsOnLevel(aggregations);
                    levels.add(allLevel);
                } else {
                    AdhocGroup adhocGroup = convertToGroupField(queryGroup, depth);
                    hackUpGroupName_deleteMeIfPossible(adhocGroup, (String) queryGroup.getId(), measures);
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

        // For DISTINCT, the detail fields form one groups-level, so each distinct combination
        // becomes a group. This level is always appended last, and getDistinctSortingFields relies
        // on that.
        if (selectType == Select.SelectType.DISTINCT && !CollectionUtils.isEmpty(fields)) {
            GroupsLevel distinctGroups = new GroupsLevel(convertToAdhocGroups(fields, groupBy.getQuery().getSelect()));
            levels.add(distinctGroups);
        } else if (!CollectionUtils.isEmpty(fields)) {
            DetailsLevel detailsLevel = new DetailsLevel();
            detailsLevel.setFieldsOnLevel(fields);
            levels.add(detailsLevel);
        }

        // Links each level to its successor, so the last level gets no next level and a single
        // level is left unlinked.
        for (int i = 1; i < levels.size(); ++i) {
            ((AbstractMultiLevel) levels.get(i - 1)).setNextLevel(levels.get(i));
        }

        return levels;
    }

    @SuppressWarnings("unchecked")
    private AdhocGroup convertToGroupField(QueryGroupField queryGroupField, AtomicInteger depth) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        AdhocField field = (AdhocField) adhocMetadata.findField(queryGroupField.getFieldName());
        AdhocGroup adhocGroup = null;
        if (queryGroupField instanceof QueryCustomGroupField) {
            AdhocQueryField newfield = new AdhocQueryField(field);
            newfield.setId("GROUPBY_RUNTIME_EXP_" + queryGroupField.getName());
            String expression = ((QueryCustomGroupField) queryGroupField).getExpressionString();
            String javaType = getExpressionType(expression);
            newfield.setType(javaType);
            newfield.setExpression(expression);
            adhocGroup = new AdhocGroup(newfield, newfield.getId());
        } else {
            adhocGroup = new AdhocGroup(field, queryGroupField.getName());
        }
        // getAndIncrement hands out the current depth and then advances it, so the first group
        // gets 0 and the next gets 1.
        adhocGroup.setDepth(depth.getAndIncrement());
        adhocGroup.setCategorizerName(queryGroupField.getCategorizer());
        return adhocGroup;
    }

    /**
     * When the query group id is null or empty, a group whose name equals any measure's name gets
     * "_JRS_Group" appended. Example: group "city" with an empty id and a detail field "city"
     * becomes "city_JRS_Group". A name that already ends with the suffix keeps its name, so the
     * suffix is never doubled. Several matching measures all set the same name, because the
     * original name is captured before the loop.
     */
    private void hackUpGroupName_deleteMeIfPossible(AdhocGroup adhocGroup, String queryGroupId, List<Field> measures) {
        String queryGroupName = adhocGroup.getName();
        if (queryGroupName != null && queryGroupName.endsWith("_JRS_Group")) {
            adhocGroup.setName(queryGroupName);
        } else if (Strings.isNullOrEmpty(queryGroupId)) {
            measures.stream().filter(field -> field.getName().equals(queryGroupName)).forEach(
                    field -> {
                        adhocGroup.setName(queryGroupName + "_JRS_Group");
                    }
            );
        }
    }

    @SuppressWarnings(value = "unchecked")
    private List<AdhocGroup> convertToAdhocGroups(List<Field> adhocFields, FlatSelect flatSelect) {
        List<AdhocGroup> adhocGroups = new ArrayList<AdhocGroup>();

        for (Field field: adhocFields) {
            Optional<QueryField> queryField = flatSelect.getFieldByFieldReference(field.getId());
            if (queryField.isPresent() && queryField.get() instanceof QueryCustomField) {
                AdhocQueryField newfield = new AdhocQueryField((AdhocField) field);
                newfield.setId("GROUPBY_RUNTIME_EXP_" + queryField.get().getName());
                String expression = ((QueryCustomField) queryField.get()).getExpressionString();
                String javaType = getExpressionType(expression);
                newfield.setType(javaType);
                newfield.setExpression(expression);
                adhocGroups.add(new AdhocGroup(newfield, newfield.getId()));
            } else {
                adhocGroups.add(new AdhocGroup((AdhocField) field, field.getId()));
            }
        }

        return adhocGroups;
    }

    /**
     * Example: group levels region and city, a user order of city descending then amount
     * ascending, and a non-distinct select. The groups give region asc and city asc,
     * updateOrdering turns city to desc, and the merge yields region asc, city desc, amount asc. A
     * key already taken by a group is not repeated from the user list.
     */
    private List<AdhocTableSortField> convertToSortFields(AppMultiLevelQuery appMultiLevelQuery, AdhocMultiLevelQuery query) {
        // Without detail fields no distinct level is built, so the select is not treated as DISTINCT here.
        Select.SelectType selectType = appMultiLevelQuery.getSelect().hasFields() ? appMultiLevelQuery.getSelect().getType() : null;
        Map<String, AdhocTableSortField> groupSortFields = getGroupSortingFields(selectType, query);
        Map<String, AdhocTableSortField> userSortField = getUserSortFields(appMultiLevelQuery, groupSortFields);
        Map<String, AdhocTableSortField> distinctSortFields = getDistinctSortingFields(selectType, query.getLevels());
        //if selectType is DISTINCT, userSortField only retains the fields that exist in distinctSortFields
        if(selectType == Select.SelectType.DISTINCT){
            // retainAll on the key set removes the entries from the map itself, so the user map
            // must be mutable.
            userSortField.keySet().retainAll(distinctSortFields.keySet());
        }
        // Runs before the merge, so group and distinct entries keep their position but take the
        // user's direction.
        updateOrdering(groupSortFields, distinctSortFields, userSortField);
        // Insertion order plus putIfAbsent means the first map that holds a key decides both its
        // position and its entry.
        Map<String, AdhocTableSortField> sortFields = new LinkedHashMap<String, AdhocTableSortField>();
        groupSortFields.forEach(sortFields::putIfAbsent);
        userSortField.forEach(sortFields::putIfAbsent);
        distinctSortFields.forEach(sortFields::putIfAbsent);
        return new ArrayList<AdhocTableSortField>(sortFields.values());
    }

    //the user's orderFields set the ascending of the group/distinct orderFields
    private void updateOrdering(Map<String, AdhocTableSortField> groupSortFields, Map<String, AdhocTableSortField> distinctSortFields, Map<String, AdhocTableSortField> userSortFields) {
        // Matching is by key, so a user entry changes a group or distinct entry only when both
        // maps use the same key; a key present in both maps is updated in each.
        for(String orderFieldName : userSortFields.keySet()){
            AdhocTableSortField orderSortField = userSortFields.get(orderFieldName);
            if(groupSortFields.containsKey(orderFieldName)){
                AdhocTableSortField groupSortField = groupSortFields.get(orderFieldName);
                groupSortField.setAscending(orderSortField.isAscending());
            }
            if(distinctSortFields.containsKey(orderFieldName)){
                AdhocTableSortField distinctSortField = distinctSortFields.get(orderFieldName);
                distinctSortField.setAscending(orderSortField.isAscending());
            }
        }
    }

    /**
     * When the select is DISTINCT and has detail fields, the distinct level is the last level, and
     * the cast depends on that.
     */
    private Map<String, AdhocTableSortField> getDistinctSortingFields(Select.SelectType selectType, List<? extends MultiLevelLevel> levels) {
        if (selectType == Select.SelectType.DISTINCT && !levels.isEmpty()) {
            GroupsLevel distinctLevel = (GroupsLevel) Iterables.getLast(levels);
            return convertGroupsToSortingFields(distinctLevel.getGroupByList());
        }
        return Collections.emptyMap();
    }

    private Map<String, AdhocTableSortField> getGroupSortingFields(Select.SelectType selectType, AdhocMultiLevelQuery query) {
        // Copies the levels so that removing the trailing distinct level leaves the query
        // untouched.
        List<MultiLevelLevel> levels = new ArrayList<MultiLevelLevel>(query.getLevels());
        if (selectType == Select.SelectType.DISTINCT && !levels.isEmpty()) {
            // The distinct groups-level is handled by getDistinctSortingFields, and dropping it
            // here keeps its fields out of the group keys.
            levels.remove(levels.size() - 1);
        }
        List<AdhocGroup> groups = levels.stream()
                .filter(level -> level instanceof GroupsLevel)
                .flatMap(level -> ((GroupsLevel) level).getGroupByList().stream())
                .collect(Collectors.toList());
        return convertGroupsToSortingFields(groups);
    }

    /**
     * Every group yields an ascending sort entry keyed by its field name, with the expression and
     * type taken from an AdhocQueryField when the group has one. A repeated field name replaces
     * the earlier entry but keeps the first position, as LinkedHashMap does on a re-put.
     */
    private Map<String, AdhocTableSortField> convertGroupsToSortingFields(List<AdhocGroup> groups) {
        return groups
                .stream()
                .map(field ->
                        new AdhocTableSortField(
                                getOrderFieldName(field),
                                getOrderName(field),
                                true,
                                getExpression(field),
                                getExpressionType(field)
                        )
                ).collect(LinkedHashMap::new, (map, field) -> {
                    AdhocTableSortField f = map.put(field.getFieldName(), field);
                }, Map::putAll);
    }

    private Map<String, AdhocTableSortField> getUserSortFields(AppMultiLevelQuery query, Map<String, AdhocTableSortField> groupSortFields) {
        // A query counts as having no group fields when it has no group items or its first item
        // has no field; only the first item is checked.
        boolean hasNoGroupsFields = !query.getGroupBy().hasGroupItems() ||
                query.getGroupBy().getGroupItems().get(0).getField() == null;
        boolean hasNoSelectFields = !query.getSelect().hasFields();
        boolean hasAggregations = query.getSelect().hasAggregations();
        boolean hasGroupFields = !hasNoGroupsFields;
        // No user sorts are returned when there is no order list, or when both detail fields and
        // group fields are absent.
        if (query.getOrder() != null && !(hasNoSelectFields && hasNoGroupsFields)) {
            Map<String, AdhocTableSortField> userSortFields = query.getOrder()
                    .stream()
                    .map(order ->
                            new AdhocTableSortField(
                                    getOrderFieldName(order.getField()),
                                    getOrderName(order.getField()),
                                    order.isAscending(),
                                    getExpression(order.getField()),
                                    getExpressionType(getExpression(order.getField()))
                            )
                    )
                    .collect(LinkedHashMap::new, (map, field) -> {
                        // Runtime order expressions are keyed by name and other entries by field
                        // name, so an expression and a plain field on the same column do not
                        // collide.
                        AdhocTableSortField f = map.put(getAdhocTableSortFieldName(field), field);
                    }, Map::putAll);
            // When only aggregations are shown over groups, user sorting is limited to keys that
            // are also group keys.
            if (hasNoSelectFields && hasAggregations && hasGroupFields) {
                userSortFields.keySet().retainAll(groupSortFields.keySet());
            }
            return userSortFields;
        }
        // Returns a new mutable map because the caller may call retainAll on its key set.
        return new LinkedHashMap<>();
    }

    /**
     * A data source reference sorts by its underlying field name, and any other app field by its
     * own name.
     */
    private String getOrderFieldName(AppField field) {
        String fieldName = field instanceof DataSourceFieldRef ?
                ((DataSourceFieldRef) field).getFieldName() :
                field.getName();
        return fieldName;
    }

    private String getOrderFieldName(AdhocGroup adhocGroup) {
        String fieldName = adhocGroup.getFieldName();
        return fieldName;
    }

    private String getOrderName(AdhocGroup adhocGroup) {
        // Expression groups are named by the group name and plain groups by their field name.
        return getExpression(adhocGroup) != null ? adhocGroup.getName() : adhocGroup.getFieldName();
    }

    private String getOrderName(AppField field) {
        return getExpression(field) != null ? field.getName() : getOrderFieldName(field);
    }

    private String getExpression(AppField field){
        return field instanceof QueryCustomField ? ((QueryCustomField) field).getExpressionString() : null;
    }

    private String getExpression(AdhocGroup adhocGroup){
        return adhocGroup.getField() != null && adhocGroup.getField() instanceof AdhocQueryField ? adhocGroup.getField().getExpression() : null;
    }

    private String getExpressionType(AdhocGroup adhocGroup){
        return getExpression(adhocGroup) != null ? adhocGroup.getField().getType() : null;
    }

    /**
     * A name starting with "ORDERBY_RUNTIME_EXP_" is used as the key; any other entry is keyed by
     * its field name.
     */
    protected String getAdhocTableSortFieldName(AdhocTableSortField adhocTableSortField) {
        if (adhocTableSortField.getName().startsWith("ORDERBY_RUNTIME_EXP_")) {
            return adhocTableSortField.getName();
        }
        return adhocTableSortField.getFieldName();
    }
}
