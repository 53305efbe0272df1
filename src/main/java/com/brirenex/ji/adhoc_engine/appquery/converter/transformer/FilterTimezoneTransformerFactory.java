/*
 * Spring service that builds the filter and filter parameter time zone transformers. To-client
 * variants convert from the JVM default zone to the zone held by TimeZoneContextHolder, and
 * to-server variants convert the other way. The evaluator and metadata either come from the caller
 * or are built fresh from the adhoc state's field manager on each call.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;

import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class FilterTimezoneTransformerFactory {

	@Resource
	private TimeZoneTransformer timeZoneTransformer;

	public FilterDateTimeTransformer getToClientFilterTransformer(AdhocUnifiedState adhocUnifiedState) {
		// Both zones are read when the transformer is built, so it keeps the zones current at that
		// moment.
		return new FilterDateTimeTransformer(getExpressionEvaluator(adhocUnifiedState), getMetadata(adhocUnifiedState), TimeZone.getDefault(),
				TimeZoneContextHolder.getTimeZone(), timeZoneTransformer);
	}

	public FilterDateTimeTransformer getToServerFilterTransformer(AdhocUnifiedState adhocUnifiedState) {
		return new FilterDateTimeTransformer(getExpressionEvaluator(adhocUnifiedState), getMetadata(adhocUnifiedState), TimeZoneContextHolder.getTimeZone(),
				TimeZone.getDefault(), timeZoneTransformer);
	}

	public FilterDateTimeTransformer getToServerFilterTransformer(AppExpressionEvaluator evaluator, AdhocMetadata metadata) {
		return new FilterDateTimeTransformer(evaluator, metadata, TimeZoneContextHolder.getTimeZone(), TimeZone.getDefault(), timeZoneTransformer);
	}



	public FilterParametersDateTimeTransformer getToClientFilterParameterTransformer(AdhocUnifiedState adhocUnifiedState) {
		return new FilterParametersDateTimeTransformer(getExpressionEvaluator(adhocUnifiedState), getMetadata(adhocUnifiedState), TimeZone.getDefault(),
				TimeZoneContextHolder.getTimeZone(), timeZoneTransformer);
	}

	public FilterParametersDateTimeTransformer getToServerFilterParameterTransformer(AppExpressionEvaluator evaluator, AdhocMetadata metadata) {
		return new FilterParametersDateTimeTransformer(evaluator, metadata, TimeZoneContextHolder.getTimeZone(), TimeZone.getDefault(), timeZoneTransformer);
	}

	private AdhocMetadata getMetadata(AdhocUnifiedState adhocUnifiedState) {
		// A new metadata wrapper on each call, used by the transformers to resolve variable names
		// to fields.
		return new DataSourceMetadata(adhocUnifiedState.getFieldManager()).getAdhocMetadata();
	}

	private AppExpressionEvaluator getExpressionEvaluator(AdhocUnifiedState adhocUnifiedState) {
		ExpressionEvaluator eval = adhocUnifiedState.getFieldManager().getFieldExpressionEvaluator();

		// Built fresh on each call from one field manager, which supplies both the base evaluator
		// and the field resolver.
		AppExpressionEvaluator appExpressionEvaluator = new AppExpressionEvaluator();
		appExpressionEvaluator.setBase(eval);
		appExpressionEvaluator.setFieldResolver(adhocUnifiedState.getFieldManager());
		return appExpressionEvaluator;
	}
}
