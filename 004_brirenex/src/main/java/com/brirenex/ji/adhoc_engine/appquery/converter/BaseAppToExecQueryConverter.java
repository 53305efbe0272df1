/*
 * Converts the parts shared by app-level queries into an exec query: paging, the WHERE filter with
 * its parameters, and the detail, aggregate and measure field lists. The constructor gets two
 * time-zone transformers from the factory. convertCommonQuery runs the filter through them; for
 * non-OLAP metadata it then rewrites the filter into exec form, turns it into a string and hands
 * it to QueryFilterOptimizer. The field converters find each query field by name in the shared
 * AdhocMetadata. They give each result an id that is unique within the list being built.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformer;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocColumn;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.QueryFilterOptimizer;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.AppFilterToExecFilterExpressionTransformer;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterDateTimeTransformer;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterParametersDateTimeTransformer;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Common elements of app query to exec query conversions.
 */
public class BaseAppToExecQueryConverter {
    /**
     * Built once in the constructor and reused on every convertCommonQuery call; the filter
     * transformer runs first because the parameters transformer also takes the transformed filter.
     */
    private FilterDateTimeTransformer filterTimeZoneTransformer;
    private FilterParametersDateTimeTransformer parametersTimeZoneTransformer;
    private AdhocMetadata metadata;
    private AppExpressionEvaluator appExpressionEvaluator;

    public BaseAppToExecQueryConverter(AdhocMetadata metadata, AppExpressionEvaluator appExpressionEvaluator, FilterTimezoneTransformerFactory filterTimezoneTransformerFactory) {
        this.metadata = metadata;
        this.appExpressionEvaluator = appExpressionEvaluator;
        // Both transformers use the same evaluator and metadata that the conversion uses later.
        parametersTimeZoneTransformer = filterTimezoneTransformerFactory.getToServerFilterParameterTransformer(appExpressionEvaluator, metadata);
        filterTimeZoneTransformer = filterTimezoneTransformerFactory.getToServerFilterTransformer(appExpressionEvaluator, metadata);
    }

    /**
     * Converts common query parts
     */
    protected void convertCommonQuery(AppQuery appQuery, AbstractQuery execQuery) {
        execQuery.setOffset(appQuery.getOffset());
        // A null limit becomes Integer.MAX_VALUE, so there is no row cap; a non-null limit is
        // narrowed with intValue.
        execQuery.setMaxReturnedRows(appQuery.getLimit() != null ? appQuery.getLimit().intValue() : Integer.MAX_VALUE);

        if (appQuery.getWhere() != null) {
            ExpressionEvaluator execExpressionEvaluator = metadata.getFieldExpressionEvaluator();
            Map<String, Object> parameters = appQuery.getWhere().getParameters();
            Expression filters = appQuery.getWhere().getFilters();

            // The filter is transformed first because the parameters transformer takes the already
            // transformed filter as its second argument.
            filters = filterTimeZoneTransformer.transform(filters);
            parameters = parametersTimeZoneTransformer.transform(parameters, filters);
            // The transformed filter may be null; then no optimized filter is set, but the
            // parameters below are still copied.
            if (filters != null) {
                String expString = null;
                try {
                    Expression complexExpression = filters;
                    // With OLAP metadata the time-zone-transformed filter is used as is; otherwise
                    // app field references are rewritten against the query's used fields.
                    if (!metadata.isOLAP()) {
                        ExpressionTransformer transformer = new AppFilterToExecFilterExpressionTransformer(appExpressionEvaluator, appQuery.getUsedFields());
                        complexExpression = transformer.get(filters);
                    }
                    expString = complexExpression == null ? null : complexExpression.toString();
                    // The optimizer works on the string form and uses the metadata's field
                    // evaluator, not the app evaluator.
                    QueryFilterOptimizer opt = new QueryFilterOptimizer(execExpressionEvaluator, expString);
                    execQuery.setOptimizedFilter(opt.getOptimizedQueryFilter());
                } catch (Exception e) {
                    // Any failure while rewriting or optimizing becomes FilterProcessingException;
                    // if it happens before toString, expString is still null and the message shows
                    // "null".
                    throw new FilterProcessingException(String.format("The filter expression \"%s\" is not valid.", expString), expString, e);
                }
            }
            if (parameters != null) {
                execQuery.setParameters(parameters);
            }
        }
    }

    public AdhocMetadata getAdhocMetadata() {
        return metadata;
    }

    /**
     * Wraps each metadata field, found by name, in an AdhocQueryField. Its id comes from the field
     * reference and is made unique among the fields already in this list, and its mask comes from
     * the query field's format.
     */
    protected List<Field> convertToDetailFields(List<? extends QueryField> fields) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        List<Field> detailFields = new ArrayList<Field>();
        for (QueryField detailField : fields) {
            AdhocField field = new AdhocQueryField((AdhocField) adhocMetadata.findField(detailField.getFieldName()));
            field.setId(generateUniqueId(detailFields, detailField.getFieldReference()));
            field.setMask(detailField.getFormat());
            detailFields.add(field);
        }
        return detailFields;
    }

    protected List<Field> convertToAggregateFields(List<? extends QueryField> queryAggregations) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        List<Field> aggregations = new ArrayList<Field>();
        for (QueryField queryAgg : queryAggregations) {
            AdhocField orig = (AdhocField) adhocMetadata.findField(queryAgg.getFieldName());
            if (orig == null) {
                throw new RuntimeException("Unable to find defined aggregate field in the metadata.");
            }
            AdhocField field = new AggregatedAdhocQueryField(orig, (QueryAggregatedField) queryAgg);
            // Init expression for server side
            adhocMetadata.initAggregateExpression(field);
            // Uniqueness is checked only within the aggregation list, not against the detail
            // fields.
            field.setId(generateUniqueId(aggregations, field.getId()));
            aggregations.add(field);
        }
        return aggregations;
    }

    /**
     * Example: the list holds ids "sales" and "sales_JRS_Measure1", and existingId is "sales"; the
     * loop tries "sales_JRS_Measure1" (taken), then returns "sales_JRS_Measure2". The suffix is
     * always added to the original id, not stacked.
     */
    private String generateUniqueId(List<Field> aggregations, String existingId) {
        String id = existingId;
        if (isContainsFieldWithSameId(aggregations, existingId)) {
            int counter = 0;
            do {
                id = existingId + "_JRS_Measure" + ++counter;
            } while (isContainsFieldWithSameId(aggregations, id));
        }
        return id;
    }

    /**
     * Linear scan using equals on each field's id, so every id already in the list must be
     * non-null.
     */
    private boolean isContainsFieldWithSameId(List<Field> fields, String id) {
        for (Field f : fields) {
            if (f.getId().equals(id)) return true;
        }
        return false;
    }

    protected List<AdhocColumn> convertToMeasures(List<QueryAggregatedField> aggregations) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        // Collections2.transform returns a lazy view; the ArrayList copy below calls apply once
        // per aggregation, so a missing field throws there.
        Collection<AdhocColumn> measures = Collections2.transform(aggregations, new Function<QueryAggregatedField, AdhocColumn>() {
            public AdhocColumn apply(QueryAggregatedField aggField) {
                Field field = adhocMetadata.findField(aggField.getFieldName());
                if (field == null) {
                    throw new RuntimeException("Unable to find defined aggregate field in the metadata.");
                }
                AdhocColumn adhocColumn = new AggregatedAdhocColumn((AdhocField) field, aggField);
                return adhocColumn;
            }
        });
        return new ArrayList<AdhocColumn>(measures);
    }

}
