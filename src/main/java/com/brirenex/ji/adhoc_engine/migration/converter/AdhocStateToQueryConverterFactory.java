/*
 * Builds query converters for an ad hoc state. Both builders pick a multi-level converter when the
 * state mode is "table" and a multi-dimensional converter otherwise, in either a designer or a
 * provided variant. Only the provided multi-dimensional converter receives the
 * useMeasureNameInNodePath flag. Every converter gets an expression evaluator from
 * getAppExpressionEvaluator, bound to that state's field manager, together with the shared
 * injected services.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc_engine.appquery.converter.PathConverterFactory;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class AdhocStateToQueryConverterFactory {

	/**
	 * Looked up on each getAppExpressionEvaluator call, and whether that yields a distinct
	 * instance depends on the bean's scope.
	 */
	@Resource
	private ObjectFactory<AppExpressionEvaluator> appExpressionEvaluatorFactory;

	@Resource
	private CategorizerFactory categorizerFactory;
	
	@Resource(name = "designerOptionChanger")
	private PropertyChanger propertyChanger;
	
	@Resource(name = "adHocFormattingService")
	private AdHocFormattingService formattingService;
	
	@Resource
	private PathConverterFactory pathConverterFactory;
	
	@Resource
	private FilterTimezoneTransformerFactory filterTimezoneTransformerFactory;

	public Converter<AdhocUnifiedState, ? extends AppQuery> getDesignerQueryConverter(
			AdhocUnifiedState state, boolean parameterizedExpressions, Locale locale, TimeZone timeZone){
		AppExpressionEvaluator expressionEvaluator = getAppExpressionEvaluator(state);

		// The comparison is written so that a null mode falls through to the multi-dimensional
		// branch instead of throwing.
		if ("table".equals(state.getMode())){
			return new DesignerStateToMultiLevelQueryConverter(expressionEvaluator,
					parameterizedExpressions, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory,
					locale, timeZone);
		} else {
			return new DesignerStateToMultiDimensionalQueryConverter(expressionEvaluator,
					parameterizedExpressions, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory,
					pathConverterFactory, locale, timeZone);
		}

	}

	public Converter<AdhocUnifiedState, ? extends AppQuery> getProvidedQueryConverter(
			AdhocUnifiedState state, boolean parameterizedExpressions, 
			boolean useMeasureNameInNodePath, Locale locale, TimeZone timeZone) {
		AppExpressionEvaluator expressionEvaluator = getAppExpressionEvaluator(state);
		// Same mode rule as the designer builder, so a state gets a converter of the same shape
		// from either family.
		if ("table".equals(state.getMode())){
			return new ProvidedStateToMultiLevelQueryConverter(expressionEvaluator,
					parameterizedExpressions, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory,
					locale, timeZone);
		} else {
			// The multi-level branch above ignores useMeasureNameInNodePath, and only this
			// converter takes it.
			return new ProvidedStateToMultiDimensionalQueryConverter(expressionEvaluator,
					parameterizedExpressions, useMeasureNameInNodePath, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory,
					pathConverterFactory, locale, timeZone);
		}
	}


	public AppExpressionEvaluator getAppExpressionEvaluator(AdhocUnifiedState state) {
		// The field manager is dereferenced without a check, so the state must already have one.
		ExpressionEvaluator fieldExpressionEvaluator = state
				.getFieldManager().getFieldExpressionEvaluator();
		AppExpressionEvaluator expressionEvaluator = appExpressionEvaluatorFactory
				.getObject();
		// The base evaluator and the field resolver both come from the same field manager, so
		// field expressions and field names are resolved against one set of metadata.
		expressionEvaluator.setBase(fieldExpressionEvaluator);
		expressionEvaluator.setFieldResolver(state.getFieldManager());
		return expressionEvaluator;
	}
	
}
