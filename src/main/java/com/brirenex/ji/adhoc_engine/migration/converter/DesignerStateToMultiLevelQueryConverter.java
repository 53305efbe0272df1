/*
 * Converts an ad hoc table state into a multi-level query of grouped detail rows. Measures become
 * detail fields only when detail rows are shown, sort fields become generic orders, groups become
 * group fields optionally preceded by an all-group, and the row limit depends on whether the full
 * data set is used. Measures join the aggregations only when they are marked to show a summary.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.google.common.collect.Lists;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.AppQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.sorting.GenericOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DesignerStateToMultiLevelQueryConverter extends BaseAdhocStateToQueryConverter<AppMultiLevelQuery> {
	
	public DesignerStateToMultiLevelQueryConverter(final AppExpressionEvaluator expressionEvaluator,
                                                   final boolean parameterizedExpressions, 
											       final AdHocFormattingService formattingService, 
											       final CategorizerFactory categorizerFactory,
										           final PropertyChanger propertyChanger,
                                                   final FilterTimezoneTransformerFactory filterTimezoneTransformerFactory,
                                                   final Locale locale, 
                                                   final TimeZone timeZone) {
		super(expressionEvaluator, parameterizedExpressions, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory, locale, timeZone);
	}

	@Override
	protected AppQueryBuilder getQueryBuilder() {
		// convertGroupBy casts the builder to AppMultiLevelQueryBuilder, so it relies on this
		// type.
		return new AppMultiLevelQueryBuilder();
	}
	
	@Override
	protected List<QueryField> getQueryFields(AdhocUnifiedState state) {
		final List<QueryField> queryFields = new ArrayList<QueryField>();
		
		// With detail rows hidden the query has no detail fields, and the empty list is returned.
		if (!state.showDetailRows()) {
			return queryFields;
		}
		
		for (AdhocColumn measure : state.getMeasures()) {
			// Presentation-only measures are left out of the query fields.
			if (isPresentationOnlyField(measure)) {
				continue;
			}
			DataSourceField dataSourceField = new DataSourceField(measure.getField().getName());			
			// The id is null when the measure's name equals its field's name; otherwise the
			// measure's name is the id.
			String id = dataSourceField.getName().equals(measure.getName()) ? null : measure.getName();
			queryFields.add(new QueryField(id, measure.getMask(), dataSourceField));
		}
        
        return queryFields;
	}

	@Override
	protected boolean includeMeasureToAggregations(AdhocColumn measure) {
		// A measure is aggregated only when its summary is shown, so measures without a summary
		// produce no aggregation.
		return measure.isShowSummary();
	}
	
	@Override
	protected void convertOrder(AdhocUnifiedState state, AppQueryBuilder builder) {
		// Lists.transform returns a lazy view, so the lambda runs again on every read and builds
		// new field and order objects each time. The sort field name serves both as the field id
		// and as the data-source field name.
		List<Order> sorting = Lists.transform(
			state.getSortFields(), (AdhocTableSortField tableSortField) ->
		{
			QueryField queryField = new QueryField(
				tableSortField.getFieldName(),
				new DataSourceField(tableSortField.getFieldName())
			);

			return new GenericOrder(queryField, tableSortField.isAscending());
		});
		
		builder.setOrder(sorting);
	}

	@Override
	protected void convertGroupBy(AdhocUnifiedState state, AppQueryBuilder builder) {
        List<QueryGroupField> groups  = new ArrayList<QueryGroupField>();
        
        // When the top group is used, the all-group is added first so it comes before every group
        // from the state.
        if (state.isUsingTopGroup()) {
        	groups.add(new CommonQueryGroupField.AllGroup());
        }
		// This lazy view is read once by addAll below, which copies the converted groups into the
		// list.
		Collection<QueryGroupField> queryGroups = Lists.transform(
			state.getGroups(), (AdhocGroup group) ->
				{
					AdhocField groupField = group.getField();
					String id = groupField.getName().equals(group.getName()) ? null : group.getName();
					CommonQueryGroupField queryGroup = new CommonQueryGroupField(
						id,
						getCategorizerName(
							group.getCategorizerName(),
							group.getType()
						),
						new DataSourceField(groupField.getName())
					);
					// The group's mask becomes the query group's format.
					queryGroup.setFormat(group.getMask());
					return queryGroup;
				}
		);
		groups.addAll(queryGroups);

		((AppMultiLevelQueryBuilder) builder).groupBy(groups);
	}

	@Override
	protected void convertLimit(AdhocUnifiedState state, AppQueryBuilder builder) {
        int limit;
        if (state.usingFullDataSet()) {
        	// Example: an end data row of 199 with a default limit of 1000 gives min(200, 1000) =
        	// 200; a default limit of 150 would cap it at 150.
        	limit =  Math.min(state.getEndDataRow() + 1, getDefaultLimit(state));
        } else {
        	// Without the full data set, the state's max rows value is used as is, with no cap
        	// from the default limit.
        	limit = state.getMaxRowsValue();
        }
        builder.setLimit(limit);
	}
}
