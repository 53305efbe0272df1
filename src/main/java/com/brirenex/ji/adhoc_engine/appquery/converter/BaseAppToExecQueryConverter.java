/*
 * Holds the conversion steps shared by the query converters: copying paging and filters from an
 * application query into an executable query, and turning query fields into metadata-backed detail
 * fields, aggregate fields and measure columns. Filters first pass through the time-zone
 * transformers built in the constructor; for non-OLAP metadata they are then rewritten into the
 * executable filter form, turned into text and optimized. Field ids are made unique within each
 * produced list by appending a numbered suffix.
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
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseAppToExecQueryConverter {
    private FilterDateTimeTransformer filterTimeZoneTransformer;
    private FilterParametersDateTimeTransformer parametersTimeZoneTransformer;
    private AdhocMetadata metadata;
    private AppExpressionEvaluator appExpressionEvaluator;
    public static final Logger log = LogManager.getLogger(BaseAppToExecQueryConverter.class);

    public BaseAppToExecQueryConverter(AdhocMetadata metadata,
                                       AppExpressionEvaluator appExpressionEvaluator,
                                       FilterTimezoneTransformerFactory filterTimezoneTransformerFactory) {
        this.metadata = metadata;
        this.appExpressionEvaluator = appExpressionEvaluator;
        // Both transformers are built once per converter, bound to this evaluator and metadata,
        // and reused for every query it converts.
        parametersTimeZoneTransformer = filterTimezoneTransformerFactory.getToServerFilterParameterTransformer(appExpressionEvaluator, metadata);
        filterTimeZoneTransformer = filterTimezoneTransformerFactory.getToServerFilterTransformer(appExpressionEvaluator, metadata);
    }

    protected void convertCommonQuery(AppQuery appQuery, AbstractQuery execQuery) {
        execQuery.setOffset(appQuery.getOffset());
        // A missing limit becomes Integer.MAX_VALUE, the largest row count the setter can take, so
        // no rows are cut off.
        execQuery.setMaxReturnedRows(appQuery.getLimit() != null ? appQuery.getLimit() : Integer.MAX_VALUE);

        if (appQuery.getWhere() != null) {
            ExpressionEvaluator execExpressionEvaluator = metadata.getFieldExpressionEvaluator();

            Map<String, Object> parameters = appQuery.getWhere().getParameters();
            Expression filters = appQuery.getWhere().getFilters();
            // The filter is converted before the parameters because the parameter transform
            // receives the already-converted filter alongside the parameter map.
            filters = filterTimeZoneTransformer.transform(filters);
            parameters = parametersTimeZoneTransformer.transform(parameters, filters);
            if (filters != null) {
                String expString = null;
                try {
                    Expression complexExpression = filters;

                    // For OLAP metadata the time-zone-adjusted filter is used as it is; otherwise
                    // it is first rewritten against the query's used fields.
                    if (!metadata.isOLAP()) {
                        ExpressionTransformer transformer =
                                new AppFilterToExecFilterExpressionTransformer(appExpressionEvaluator, appQuery.getUsedFields());
                        complexExpression = transformer.get(filters);
                    }

                    expString = complexExpression == null ? null : complexExpression.toString();
                    QueryFilterOptimizer opt = new QueryFilterOptimizer(execExpressionEvaluator, expString);
                    execQuery.setOptimizedFilter(opt.getOptimizedQueryFilter());
                } catch (Exception e) {
                    throw new FilterProcessingException(String.format("The filter expression \"%s\" is not valid.",
                            expString), expString, e);
                }
            }
            // Parameters are set only when present, so a null map leaves whatever the executable
            // query already held.
            if (parameters != null) {
                execQuery.setParameters(parameters);
            }
        }
    }

    public AdhocMetadata getAdhocMetadata() {
        return metadata;
    }

    protected List<Field> convertToDetailFields(List<? extends QueryField> fields) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        List<Field> detailFields = new ArrayList<Field>();

        for (QueryField detailField : fields) {
            AdhocField field = new AdhocQueryField((AdhocField) adhocMetadata.findField(detailField.getFieldName()));
            // The id comes from the field reference rather than the field name and is made unique
            // against fields already added; custom fields then get the runtime-expression prefix
            // and a Java type derived from their expression.
            field.setId(generateUniqueId(detailFields, detailField.getFieldReference()));
            field.setMask(detailField.getFormat());
            if (detailField instanceof QueryCustomField) {
                field.setId("FIELD_RUNTIME_EXP_" + field.getId());
                String expression = ((QueryCustomField) detailField).getExpressionString();
                field.setType(getExpressionType(expression));
                field.setExpression(expression);
            }
            detailFields.add(field);
        }
        return detailFields;
    }

    /**
     * Returns null for a null expression; if parsing fails or yields no Java type, the failure is
     * logged and java.lang.Object is used, so the field still gets a type.
     */
    protected String getExpressionType(String expression) {
        if (expression == null) {
            return null;
        }
        ExpressionEvaluator execExpressionEvaluator = getAdhocMetadata().getFieldExpressionEvaluator();
        String javaType = null;
        try {
            javaType = execExpressionEvaluator.parseExpression(expression).getJavaType();
        } catch (Exception ex) {
            log.error("Fail to evaluate expression for type: " + expression);
        }

        return javaType != null ? javaType : "java.lang.Object";
    }

    protected List<Field> convertToAggregateFields(List<? extends QueryField> queryAggregations) {
        AdhocMetadata adhocMetadata = getAdhocMetadata();
        List<Field> aggregations = new ArrayList<Field>();

        for (QueryField queryAgg : queryAggregations) {
            AdhocField orig = (AdhocField) adhocMetadata.findField(queryAgg.getFieldName());
            // An aggregation naming a field absent from the metadata stops the whole conversion
            // with a RuntimeException.
            if (orig == null) {
                throw new RuntimeException("Unable to find defined aggregate field in the metadata.");
            }
            AdhocField field = new AggregatedAdhocQueryField(orig, (QueryAggregatedField) queryAgg);
            adhocMetadata.initAggregateExpression(field);
            field.setId(generateUniqueId(aggregations, field.getId()));
            aggregations.add(field);
        }
        return aggregations;
    }

    /**
     * Returns existingId when no field in the list has it; otherwise appends _JRS_Measure with a
     * counter starting at 1 until the id is unused. With Sales and Sales_JRS_Measure1 present,
     * Sales becomes Sales_JRS_Measure2. Each attempt rescans the whole list.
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

    private boolean isContainsFieldWithSameId(List<Field> fields, String id) {
        for (Field f : fields) {
            if (f.getId().equals(id)) {
                return true;
            }
        }

        return false;
    }

    protected List<AdhocColumn> convertToMeasures(List<QueryAggregatedField> aggregations) {
        final AdhocMetadata adhocMetadata = getAdhocMetadata();
        Collection<AdhocColumn> measures = Collections2.transform(aggregations, new Function<QueryAggregatedField, AdhocColumn>() {
            @Override
            public AdhocColumn apply(QueryAggregatedField aggField) {
                Field field = adhocMetadata.findField(aggField.getFieldName());
                if (field == null) {
                    throw new RuntimeException("Unable to find defined aggregate field in the metadata.");
                }
                return new AggregatedAdhocColumn((AdhocField) field, aggField);
            }
        });

        // Collections2.transform returns a lazy view that reapplies the function on every
        // iteration; copying into an ArrayList runs the lookup once per field, raises the
        // missing-field exception here, and returns a list independent of the view.
        return new ArrayList<AdhocColumn>(measures);
    }
}
