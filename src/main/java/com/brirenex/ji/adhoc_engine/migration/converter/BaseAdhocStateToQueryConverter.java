/*
 * Template for turning an ad hoc state into an app query. The convert method runs a fixed sequence
 * of select, group by, where, order and limit against a builder supplied by the subclass, then
 * builds the query and casts it to the converter's type. This class supplies the shared steps:
 * measures become aggregated fields, filters are built either from a complex filter or from
 * sub-filters and passed through time-zone transformers, and it also handles parameters, the
 * default row limit and categorizer names. Subclasses decide the builder, the plain fields,
 * grouping, ordering and the limit. Locale and time zone are held for their use.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.migration.SubFilterSourceToFilterHintMapper;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceCalculatedField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppFilter;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.Where;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFormula;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryIgnoredAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;

/**
 * Converts an adhoc state to an app query
 */
public abstract class BaseAdhocStateToQueryConverter<T extends AppQuery> implements Converter<AdhocUnifiedState, T> {
	private static final Logger log = LogManager.getLogger(BaseAdhocStateToQueryConverter.class);

	protected AppExpressionEvaluator expressionEvaluator;
	protected CategorizerFactory categorizerFactory;
	protected AdHocFormattingService formattingService;
	protected PropertyChanger propertyChanger;
	protected FilterTimezoneTransformerFactory filterTimezoneTransformerFactory;

	/**
	 * Only read in getFilters, where it decides whether sub-filters use their parameterized
	 * expressions.
	 */
	private boolean parameterizedExpressions;
	protected Locale locale;
	protected TimeZone timeZone;

	public BaseAdhocStateToQueryConverter(
			AppExpressionEvaluator expressionEvaluator,
			boolean parameterizedExpressions,
			AdHocFormattingService formattingService, CategorizerFactory categorizerFactory,
			PropertyChanger propertyChanger, FilterTimezoneTransformerFactory filterTimezoneTransformerFactory,
			Locale locale, TimeZone timeZone) {

		this.expressionEvaluator = expressionEvaluator;
		this.parameterizedExpressions = parameterizedExpressions;
		this.formattingService = formattingService;
		this.categorizerFactory = categorizerFactory;
		this.propertyChanger = propertyChanger;
		this.filterTimezoneTransformerFactory = filterTimezoneTransformerFactory;
		this.locale = locale;
		this.timeZone = timeZone;
	}

	@Override
	public T convert(AdhocUnifiedState state) {
		AppQueryBuilder builder = getQueryBuilder();
		// Select must run first because the aggregate step looks up measures among the fields it
		// has already put on the builder.
		convertSelect(state, builder);
		convertGroupBy(state, builder);
		convertWhere(state, builder);
		convertOrder(state, builder);
		convertLimit(state, builder);

		AppQuery appQuery = builder.build();


		// The cast is unchecked, so the subclass's builder must produce a query of type T.
		return (T) appQuery;
	}

	protected abstract AppQueryBuilder getQueryBuilder();

	private void convertSelect(AdhocUnifiedState state, AppQueryBuilder builder) {
		List<QueryField> fields = getQueryFields(state);

		// A distinct query needs at least one field, so an empty list goes through setFields
		// instead.
		if (state.isShowDistinctRowValues() && !fields.isEmpty()) {
			builder.setDistinctFields(fields);
		} else {
			builder.setFields(fields);
		}

		// Aggregates are set after the fields because getQueryAggregatedFields searches
		// builder.getFields().
		builder.setAggregates(getQueryAggregatedFields(state, builder));
	}

	/**
	 * Decides if column should be added to resulting query as aggregated measure
	 *
	 * @param measure column to convert to aggregated measure
	 * @return true if adhoc column should be added as query aggregated field
	 */
	protected boolean includeMeasureToAggregations(AdhocColumn measure) {
		return true;
	}

	protected abstract List<QueryField> getQueryFields(AdhocUnifiedState state);

	protected List<QueryAggregatedField> getQueryAggregatedFields(AdhocUnifiedState state, AppQueryBuilder builder) {
		List<QueryAggregatedField > queryAggregatedFields = new ArrayList<>();
		for (AdhocColumn measure : state.getMeasures()) {
			// Spacer columns and measures a subclass excludes get no aggregated field.
			if (!includeMeasureToAggregations(measure) || isPresentationOnlyField(measure)) {
				continue;
			}
			// When no select field has the measure's name, null is passed and the conversion
			// creates its own reference field.
			QueryAggregatedField aggField = convertMeasureToQueryAggregatedField(measure, findQueryField(measure.getName(), builder.getFields()), state);
			queryAggregatedFields.add(aggField);
		}
		return queryAggregatedFields;
	}

	private QueryField findQueryField(final String measureName, List<QueryField> queryFields) {
		// Returns the first field whose name matches exactly, or null when none does.
		return Iterables.find(queryFields, new Predicate<QueryField>() {
			@Override
			public boolean apply(QueryField queryField) {
				return queryField.getName().equals(measureName);
			}
		}, null);
	}

	protected QueryAggregatedField convertMeasureToQueryAggregatedField(AdhocColumn measure, QueryField queryField, AdhocUnifiedState state) {
		AdhocMetadata metadata = state.getFieldManager();
		AdhocField adhocField = measure.getField();
		metadata.initAggregateExpression(measure.getEffectiveField());
		// first of all creating refQueryField from measure's field
		AppField sourceField;
		// A calculated field carries its parsed expression, while a plain field is referred to by
		// name only.
		if (adhocField.isCalculated()) {
			// expression should be converted
			Expression expression = expressionEvaluator.parseExpression(adhocField.getExpression());
			sourceField = new DataSourceCalculatedField(adhocField.getName(), adhocField.getType(), adhocField.getMask(), expression);
		} else {
			sourceField = new DataSourceField(adhocField.getName());
		}
		// Reusing the select field ties the aggregate to that same field object, and otherwise a
		// new field is built with a null first argument.
		QueryField refQueryField = queryField == null ? new QueryField(null, sourceField) : queryField;
		try {
			// then creating QueryAggregatedField base on refQueryField or adding function to underlying AdhocQueryField
			QueryAggregatedField aggregate;
			// OLAP measures are never mapped to an aggregate function.
			if (metadata.isOLAP()) {
				aggregate = new QueryAggregatedField(refQueryField);
			} else {
				// A missing function becomes an empty string and so lands in the last branch. The
				// checks run in order Custom, AggregateFormula, None, then any other name. For
				// example, a function named "Sum" with no first-level function becomes
				// QueryAggregateFunction(ref, "Sum", "").
				String aggFunction = Strings.nullToEmpty(measure.getAggregateFunction());
				String aggFirstLevelFunction = Strings.nullToEmpty(measure.getAggregateFirstLevelFunction());
				if (AggregateCreator.Function.Custom.name().equals(aggFunction)) {
					Expression expression = expressionEvaluator.parseExpression(measure.getAggregateExpression());
					aggregate = new QueryCustomAggregate(refQueryField, expression);
				} else if (AggregateCreator.Function.AggregateFormula.name().equals(aggFunction)) {
					aggregate = new QueryAggregateFormula(refQueryField);
				} else if (AggregateCreator.Function.None.name().equals(aggFunction)) {
					aggregate = new QueryIgnoredAggregate(refQueryField);
				} else if (!aggFunction.isEmpty()) {
					aggregate = new QueryAggregateFunction(refQueryField, aggFunction, aggFirstLevelFunction);
				} else {
					aggregate = new QueryAggregatedField(refQueryField);
				}
			}
			// set id from measure.name if datasource field name is not the same as measure's name
			if (queryField == null && !((DataSourceField)sourceField).getName().equals(measure.getName())) {
				aggregate.setId(measure.getName());
			}
			String format = measure.getFunctionMaskOrDefault();
			// The fallback mask is chosen by the field's aggregate type and the metadata locale,
			// not the converter's locale.
			if (StringUtils.isEmpty(format)) {
				format = formattingService.getDefaultMask(adhocField.getAggregateType(), metadata.getLocale());
			}
			aggregate.setFormat(format);
			aggregate.resolveReturnType(measure.getAggregateType());
			return aggregate;
		} catch (DomELParsingException e) {
			// A parse failure inside this block is logged, and the method then returns null.
			log.error(String.format("Impossible to convert aggregation %s for measure '%s' due to error: ",
					measure.getAggregateExpression(), measure.getName()), e);
		}
		return null;
	}

	protected abstract void convertGroupBy(AdhocUnifiedState state, AppQueryBuilder builder);
	
	protected abstract void convertOrder(AdhocUnifiedState state, AppQueryBuilder builder);

	protected void convertWhere(AdhocUnifiedState state, AppQueryBuilder builder) {

		try{
			// Filters are transformed first, because the parameter transformer takes the
			// transformed filter expression as input.
			Expression filters = filterTimezoneTransformerFactory.getToClientFilterTransformer(state).transform(getFilters(state, expressionEvaluator));
			Map<String, Object> parameters = filterTimezoneTransformerFactory.getToClientFilterParameterTransformer(state)
					.transform(getParameters(state), filters);
			builder.setFilters(filters);
			builder.setParameters(parameters);
		}catch (Exception e){
			// Any failure here is reported as a conversion from AdhocUnifiedState to Where.
			throw new ConversionFailedException(TypeDescriptor.valueOf(AdhocUnifiedState.class), TypeDescriptor.valueOf(Where.class), state, e);
		}

	}

	protected Expression getFilters(AdhocUnifiedState state, AppExpressionEvaluator expressionEvaluator) throws Exception {
	    // A complex filter takes precedence, and the sub-filter list is not read at all.
	    if (state.getComplexFilter() != null) { // complex filter
		// the complex filter is handed down without any wrapping
	    	Expression exp = state.getEffectiveFilter(expressionEvaluator, parameterizedExpressions, null);
	    	return expressionEvaluator.getComplexFilter("filter_1", exp);
	    }
		boolean isOlap = state.getFieldManager().isOLAP();
		List<SubFilter> subFilters = state.getSubFilterList();
		// AppFilter instances are used for supporting parameterizedExpression
		List<SubFilter> wrappedSubFilters = new ArrayList<>();
		for (SubFilter sf: subFilters) {
			SubFilter.Source filterSource = sf.getSource();
			// Dynamic and data-chooser sources are rebuilt as AppFilter-backed sub-filters, and
			// every other source is passed through unchanged.
			switch (filterSource) {
			case DYNAMIC:
			case DATA_CHOOSER_NO_PROMPT:
			case DATA_CHOOSER_PROMPT:
			    	AppFilter func = expressionEvaluator.getFilter(
						sf.getId(),
						SubFilterSourceToFilterHintMapper.toHint(filterSource),
						sf.getExpression(expressionEvaluator));
			    	// Quoting is turned on only for OLAP metadata. The letter is copied so that
			    	// the letter-keyed map built below still matches the filter formula.
			    	SubFilter newSubFilter = new SubFilter(filterSource, func.getId(), sf.getObjectType(), func)
					.setHasQuotes(state.getFieldManager() instanceof AdhocOLAPMetadata);
			    	newSubFilter.setLetter(sf.getLetter());
				// ensure parameterized filters
				if (!isOlap && state.hasParameters() && (sf.getParameterizedExpressionString() != null)) {
				    AppFilter parameterizedFunc = expressionEvaluator.getFilter(
					sf.getId(),
					SubFilterSourceToFilterHintMapper.toHint(filterSource),
					sf.getParameterizedExpression(expressionEvaluator));
					newSubFilter.setParameterizedExpression(parameterizedFunc);
				} 
				wrappedSubFilters.add(newSubFilter);
				break;
			default: 
				wrappedSubFilters.add(sf);
			}
		}
		
		// Maps each letter to its expression, and if two sub-filters share a letter the later one
		// wins.
		Map<String, Expression> map = new HashMap<>();            
		for (SubFilter sf: wrappedSubFilters) {
		    Expression expr = sf.getExpression(expressionEvaluator);
		    // ensure parameterized filters
		    if (parameterizedExpressions && sf.getParameterizedExpressionString() != null) {
				expr = sf.getParameterizedExpression(expressionEvaluator);
			}
		    map.put(sf.getLetter(), expr);
		} 
		// Parameterization is passed on only for non-OLAP metadata, matching the check in
		// isParameterizedExpressionsSupported.
		return state.getEffectiveFilter(expressionEvaluator, !isOlap && parameterizedExpressions, wrappedSubFilters, map);  
	}

	protected Map<String, Object> getParameters(AdhocUnifiedState state) throws Exception {
		// Copying into a LinkedHashMap keeps the source order, and later changes to the copy do
		// not reach the map returned by the state.
		return new LinkedHashMap<>(state.getReportParameterValues());
	}
	
	protected boolean isPresentationOnlyField(AdhocColumn column) {
		return column.getIsSpacer();
	}

	abstract void convertLimit(AdhocUnifiedState state, AppQueryBuilder builder);

	protected String getCategorizerName(String categorizerName, String fieldType) {
		// Only a missing name is filled in, and only when the categorizer for the field type is
		// the default one. Otherwise null is returned.
		if (categorizerName == null) {
			Categorizer categorizer = categorizerFactory.getCategorizer(fieldType, null);
			if (categorizer.isDefault()){
				categorizerName = categorizer.getName();
			}
		}
		return categorizerName;
	}
	
	protected Integer getDefaultLimit(AdhocUnifiedState state) {
		try {
			// OLAP states get no limit (null), while others read the "adhoc.maxResultSetRows"
			// property. An absent or non-numeric value makes parseInt throw NumberFormatException,
			// which yields Integer.MAX_VALUE.
			return state.forOLAP() ? null : Integer.parseInt(propertyChanger.getProperty("adhoc.maxResultSetRows"));
		} catch(NumberFormatException nfexception) {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * returns true if the Adhoc field is Numeric
	 */
	protected boolean isNumeric(AdhocField adhocField) {
		return TypeUtil.isNumeric(adhocField.getType());
	}
}
