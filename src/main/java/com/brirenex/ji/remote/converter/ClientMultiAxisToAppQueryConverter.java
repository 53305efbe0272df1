/*
 * Converts a client multi-axis query DTO into an engine AppMultiAxisQuery by feeding one fresh
 * builder in a fixed order: base query parts, then group-by axes, then the where clause, then
 * ordering. Group-by conversion turns each axis item into a QueryLevel and registers it in the
 * inherited field and group maps and the evaluator. Expansions and generic orders are resolved by
 * name against those maps afterwards. The order of calls therefore matters, because a later step
 * reads what an earlier step registered.
 */
package com.brirenex.ji.remote.converter;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiAxisQuery;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientExpandable;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientLevelExpansion;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientMemberExpansion;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientMultiAxisGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientPathOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientTopOrBottomNOrder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.jasperserver.remote.exception.builders.DefaultMessageApplier;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.converter.ToAppQueryConverter;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.expansion.MemberExpansion;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortByMeasureOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.TopOrBottomNOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The component name equals the simple class name of ClientMultiAxisQuery, the key the
 * query-execution converter uses for lookup. Prototype scope makes the container build a new
 * instance for each bean request, since this object gathers per-query state through registerField.
 */
@Component("ClientMultiAxisQuery")
@Scope("prototype")
public class ClientMultiAxisToAppQueryConverter extends
		BaseClientToAppQueryConverter implements
		ToAppQueryConverter<ClientMultiAxisQuery, AppMultiAxisQuery> {

	@Resource
    DefaultMessageApplier defaultMessageApplier;
	
	@Override
	public AppMultiAxisQuery convert(
			ClientMultiAxisQuery clientQuery, ImmutableDataSourceMetadata dsMetadata) {
		// Null query or metadata fails at once with NullPointerException, before any builder state
		// is created.
		Preconditions.checkNotNull(clientQuery);
		Preconditions.checkNotNull(dsMetadata);
		AppMultiAxisQueryBuilder builder = getQueryBuilder();
		convert(clientQuery, builder, dsMetadata);
		// Group-by must run before ordering, because the order conversion looks up levels in
		// getQueryGroups() and asks the builder which axis holds them.
		convert(clientQuery.getGroupBy(), builder);
		convert(clientQuery.getWhere(), builder);
		convert(clientQuery.getOrderBy(), builder);

		return (AppMultiAxisQuery) builder.build();
	}

	/**
	 * A null list returns early, so builder.setOrder is never called and the builder keeps
	 * whatever ordering it had. Otherwise the orders are appended in the same sequence as the
	 * client list.
	 */
	protected void convert(List<? extends ClientOrder> clientOrder, AppMultiAxisQueryBuilder builder) {
		if(clientOrder == null) {
			return;
		}
		List<Order> orderings = new ArrayList<Order>();
		for(ClientOrder currentOrder : clientOrder) {
			Order order = null;
			// The instanceof tests run in this sequence and the first matching type wins.
			// Top/bottom-N and path orders are both pinned to the ROWS axis. A null isAscending
			// counts as descending.
			if(currentOrder instanceof ClientTopOrBottomNOrder) {
				ClientTopOrBottomNOrder topOrBottomNOrder = (ClientTopOrBottomNOrder) currentOrder;
				order = new TopOrBottomNOrder()
					.setAscending( (topOrBottomNOrder.isAscending() != null) && topOrBottomNOrder.isAscending())
					.setPathElements(topOrBottomNOrder.getPath())
					.setAxisName(GroupAxisName.fromString(AxisName.ROWS.toString()))
					.setCreateOtherBucket(topOrBottomNOrder.getCreateOtherBucket())
					.setLimit(topOrBottomNOrder.getLimit())
					.setLimitAllLevels(topOrBottomNOrder.getLimitAllLevels());
			} else if(currentOrder instanceof ClientPathOrder) {
				ClientPathOrder pathOrder = (ClientPathOrder) currentOrder;
				order = new SortByMeasureOrder()
					.setAxisName(GroupAxisName.fromString(AxisName.ROWS.toString()))
					.setAscending( (pathOrder.isAscending() != null) && pathOrder.isAscending())
					.setPathElements(pathOrder.getPath());
			} else if(currentOrder instanceof ClientGenericOrder) {
				// An aggregation-level reference replaces the field name with the fixed key
				// "Measures". This is the same id that the level-aggregations branch of
				// ToQueryLevel reads from the metadata.
				String fieldReference = ((ClientGenericOrder) currentOrder).getFieldReference();
				if(((ClientGenericOrder) currentOrder).isAggregationLevel()) {
					fieldReference = "Measures";
				}		
				// Levels registered during group-by are tried first. If the reference is not in
				// that map, a level with a null id is built straight from the data-source field.
				// That lookup throws NullPointerException if the metadata has no such field
				// either.
				AppField queryField = getQueryGroups().get(fieldReference); 
				QueryLevel queryLevel = null;
				if(queryField == null) {
					DataSourceField dataSourceField = getDataSourceMetadata().getField(fieldReference);
					Preconditions.checkNotNull(dataSourceField);
					queryLevel = new QueryLevel(null, dataSourceField);
				} else if(queryField instanceof QueryLevel) { 
					queryLevel = (QueryLevel) queryField;
				}
				
				// A level that sits on no axis gives a null axis, and the header order then
				// carries a null axis name.
				LevelAxis axis = builder.findAxisByLevel(queryLevel);
				order = new SortAxisByHeaderOrder()
					.setAscending( (currentOrder.isAscending() != null) && currentOrder.isAscending())
					.setAxisName(axis == null ? null : axis.getAxisName())
					.setLevel(queryLevel);
			}
			orderings.add(order);
		}
		builder.setOrder(orderings);
	}

	private void convert(ClientMultiAxisGroupBy groupBy, AppMultiAxisQueryBuilder builder) {
		if(groupBy == null) {
			return;
		}
		// Each key of the group-by map is an axis name, which is parsed with
		// GroupAxisName.fromString when its axis is converted.
		for(String axisName: groupBy.keySet()) {
			convert(axisName, groupBy.get(axisName), builder);
		}
	}

	private void convert(String axisName, ClientLevelAxis axis, AppMultiAxisQueryBuilder builder) {
		// Lists.transform returns a lazy view that reruns apply on every access. Copying it with
		// newArrayList runs each ToQueryLevel.apply exactly once, so every level is registered
		// once. A null or empty item list gives an immutable empty list.
		List<QueryLevel> levels =  axis.getItems() == null || axis.getItems().isEmpty() 
				? Collections.<QueryLevel>emptyList() 
				: Lists.newArrayList(Lists.transform(axis.getItems(), new ToQueryLevel()));
		
		// Levels are converted before expansions because ToExpandable resolves level references
		// through getQueryFields(), which the level conversion fills.
		List<Expandable> expandables = axis.getExpansions() == null || axis.getExpansions().isEmpty() 
				? Collections.<Expandable>emptyList() 
				: Lists.newArrayList(Lists.transform(axis.getExpansions(), new ToExpandable()));
		GroupAxisName axisNameEnum = GroupAxisName.fromString(axisName);
		builder
			.setGroups(axisNameEnum, levels)
			.setExpansions(axisNameEnum, expandables);
	}

	class ToExpandable implements Function<ClientExpandable, Expandable>{
		@Override public Expandable apply(ClientExpandable input) {
			// A level expansion resolves to a registered QueryLevel. Any other result, including
			// null, raises an ErrorDescriptorException whose error descriptor carries the
			// unresolved id, with a default message applied.
			if(input instanceof ClientLevelExpansion){
				ClientLevelExpansion clientLevelExpansion = (ClientLevelExpansion) input;
				String levelId = clientLevelExpansion.isAggregationLevel() 
					? "Measures" 
					: clientLevelExpansion.getFieldReference();
				AppField field = getQueryFields().get(levelId);
				if (field instanceof QueryLevel) {
					QueryLevel queryLevel = (QueryLevel) field;
					return new LevelExpansion(input.isExpanded(), queryLevel);
				} else {
					throw new ErrorDescriptorException(
							defaultMessageApplier.applyDefaultMessageIfNotSet(
									QueryExecutionsErrorCode.QUERY_EXPANSION_LEVEL_REFERENCE_NOT_VALID.createDescriptor(levelId)
							)
					);
				}
			} else if(input instanceof ClientMemberExpansion){
				// Member expansions need no lookup and carry the client path as given.
				return new MemberExpansion(input.isExpanded(), ((ClientMemberExpansion) input).getPath());
			} else {
				throw new IllegalArgumentException("Unsupported client expandable type");
			}
		}
	}

	class ToQueryLevel implements Function<ClientQueryLevel, QueryLevel> {
		@Override public QueryLevel apply(ClientQueryLevel input) {
		
			// For an all-level, the unique name is built from dimension, hierarchy and field name,
			// and the new AllLevel keeps the client id.
			if (input instanceof ClientQueryLevel.ClientAllLevel) {
				String uniqueLevelName = DataSourceLevel.createUniqueLevelName(input.getDimension(), 
						input.getHierarchyName(), input.getFieldName());
				DataSourceField fieldMetadata = getDataSourceMetadata()
						.getField(uniqueLevelName);
				QueryLevel.AllLevel allLevel = new QueryLevel.AllLevel(input.getId(), fieldMetadata);
				registerField(allLevel);
				return registerField(allLevel);
			} else if (input instanceof ClientQueryLevel.ClientLevelAggregationsRef 
					|| "__levelAggregations__".equals(input.getId())) {
				DataSourceField dataSourceField = getDataSourceMetadata().getField("Measures");
				Preconditions.checkNotNull(dataSourceField);
				QueryLevel.LevelAggregationsRef measureLevel = new QueryLevel.LevelAggregationsRef(dataSourceField);
				return registerField(measureLevel);
			} else {
				// When no dimension is given, the field name stands in for it. For example, field
				// "year" with hierarchy "h" builds its unique name from ("year", "h", "year").
				String uniqueLevelName = DataSourceLevel.createUniqueLevelName(input.getDimension() != null ? input.getDimension() : input
						.getFieldName(), input.getHierarchyName(), input.getFieldName());
				DataSourceField fieldMetadata = getDataSourceMetadata().getField(uniqueLevelName);
				QueryLevel queryLevel = new QueryLevel(input.getId(), fieldMetadata);
				queryLevel.setCategorizer(input.getCategorizer());
				// A null includeAll is treated as false.
				queryLevel.setIncludeAll(input.getIncludeAll() != null ? input.getIncludeAll().booleanValue() : false);
				return registerField(queryLevel);
			}
		}
	}

	/**
	 * A level with a null or empty name is kept out of both maps but is still set as an evaluator
	 * variable. The same level is returned so apply can return the registered instance.
	 */
	protected QueryLevel registerField(QueryLevel level) {
		if (!Strings.isNullOrEmpty(level.getName())) {
			getQueryFields().put(level.getName(), level);
			getQueryGroups().put(level.getName(), level);
		}
		evaluator.setVariable(level);
		return level;
	}

	@Override
	public AppMultiAxisQueryBuilder getQueryBuilder() {
		return new AppMultiAxisQueryBuilder().withValidator(getValidator());
	}
}
