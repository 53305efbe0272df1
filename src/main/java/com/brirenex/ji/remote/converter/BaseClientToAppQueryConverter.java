/*
 * Turns a client ad hoc query DTO into calls on an AppQueryBuilder, resolving field names against
 * the data source metadata passed to the convert entry point. That entry point stores the
 * metadata, wraps its expression evaluator and installs a resolver, so later expressions can refer
 * to fields this query has already converted. Select fields, distinct fields and aggregations are
 * mapped through Guava functions that register each field with an id, both in the queryFields map
 * and as an evaluator variable, which lets later aggregations aggregate over them. Where clauses
 * become DomEL filter expressions plus a parameter map of literals, lists or relative date ranges.
 * All of this is per-instance state, so the query-level convert has to run before the select
 * conversion, the resolver or the Function classes are used.
 */
package com.brirenex.ji.remote.converter;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.GenericFieldResolver;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.jasperserver.dto.adhoc.query.ClientWhere;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientList;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientRelativeDateRange;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientRelativeTimestampRange;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryAggregatedField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryField;
import com.brirenex.jasperserver.dto.adhoc.query.select.ClientSelect;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFormula;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import net.sf.jasperreports.types.date.DateRange;

import org.apache.commons.collections.CollectionUtils;

public abstract class BaseClientToAppQueryConverter {
    /**
     * Set by the query-level convert; the resolver and the Function classes depend on it, so it is
     * null until that call.
     */
    protected AppExpressionEvaluator evaluator;
    @Resource(name = "beanValidator")
    private Validator validator;
    private ImmutableDataSourceMetadata dsMetadata;
    /**
     * Keyed by field name, not id, and holds plain fields, aggregates and groups alike; a second
     * field with the same name replaces the first, and nothing in this class clears it between
     * calls.
     */
    private Map<String, AppField> queryFields = new HashMap<String, AppField>();
    /**
     * Holds only group fields, each of which is also put into queryFields.
     */
    private Map<String, AppField> queryGroups = new HashMap<String, AppField>();

    protected void convert(ClientQuery query, AppQueryBuilder builder, ImmutableDataSourceMetadata dsMetadata) {
        ExpressionEvaluator expressionEvaluator = dsMetadata.getExpressionEvaluator();
        this.dsMetadata = dsMetadata;
        // An evaluator that is already an AppExpressionEvaluator is reused as is, so the resolver
        // set on the next line then also changes the instance held by the metadata; any other
        // evaluator is wrapped.
        this.evaluator = (expressionEvaluator instanceof AppExpressionEvaluator) ? (AppExpressionEvaluator) expressionEvaluator : new AppExpressionEvaluator(expressionEvaluator);
        this.evaluator.setFieldResolver(new AppQueryFieldResolver());

        if (query.getFrom() != null) {
            builder.setDataSourceUri(query.getFrom().getDataSource());
        }
        // Only the select part and the limit are applied here; the where clause goes through its
        // own convert overload.
        convert(query.getSelect(), builder);
        builder.setLimit(query.getLimit());
    }

    protected <T> void validateQuery(T query) {
        Set<ConstraintViolation<T>> violations = validator.validate(query);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException("Failed to validate query.", violations);
        }
    }

    class AppQueryFieldResolver implements GenericFieldResolver<Field> {
        @Override
        public Field findField(String name) {
            // Names registered by this query resolve to a generic field typed as Object, so the
            // parser accepts references to query fields and aggregates without knowing their real
            // type; any other name goes to the metadata's own resolver.
            AppField appField = queryFields.get(name);
            if (appField == null) {
                return dsMetadata.getFieldResolver().findField(name);
            } else {
                return new BaseField(name, Object.class.getName());
            }
        }
    }

    protected QueryField registerField(QueryField field) {
        // A field without an id is returned but not registered, so aggregations and expressions
        // cannot refer to it by name.
        if (!Strings.isNullOrEmpty(field.getId())) {
            queryFields.put(field.getName(), field);
            evaluator.setVariable(field);
        }
        return field;
    }

    protected QueryAggregatedField registerField(QueryAggregatedField field) {
        if (!Strings.isNullOrEmpty(field.getId())) {
            queryFields.put(field.getName(), field);
            evaluator.setVariable(field);
        }
        return field;
    }

    protected QueryGroupField registerField(QueryGroupField group) {
        if (!Strings.isNullOrEmpty(group.getId())) {
            // Groups go into both maps, so they resolve in expressions like other fields while
            // still being listed separately by getQueryGroups.
            queryFields.put(group.getName(), group);
            queryGroups.put(group.getName(), group);
            evaluator.setVariable(group);
        }
        return group;
    }

    public abstract AppQueryBuilder getQueryBuilder();

    public AppQueryBuilder convert(ClientSelect clientSelect, AppQueryBuilder builder) {
        if (clientSelect != null) {
            // A null list is treated as empty, so the builder always receives a list rather than
            // null.
            List<ClientQueryField> fields = clientSelect.getFields() != null ? clientSelect.getFields() : new ArrayList<ClientQueryField>(0);
            // When distinct fields are present they are used instead of the plain field list,
            // which is then ignored entirely.
            if (CollectionUtils.isEmpty(clientSelect.getDistinctFields())) {
                // Lists.transform returns a lazy view; copying it with newArrayList runs each
                // apply, and therefore each registration, once and right away, before aggregations
                // are converted.
                builder.setFields(Lists.newArrayList(Lists.transform(fields, new ToQueryField())));
            } else {
                List<ClientQueryField> distinctFields = clientSelect.getDistinctFields() != null ? clientSelect.getDistinctFields() : new ArrayList<ClientQueryField>(0);
                builder.setDistinctFields(Lists.newArrayList(Lists.transform(distinctFields, new ToQueryField())));
            }

            List<ClientQueryAggregatedField> aggregations = clientSelect.getAggregations() != null ? clientSelect.getAggregations() : new ArrayList<ClientQueryAggregatedField>(0);
            // Aggregations are converted after the fields, so a field reference in an aggregation
            // can point at a field registered above.
            builder.setAggregates(Lists.newArrayList(Lists.transform(aggregations, new ToAggregatedField())));
        }
        return builder;
    }

    class ToQueryField implements Function<ClientQueryField, QueryField> {
        @Override
        public QueryField apply(ClientQueryField input) {
            String fieldName = input.getFieldName();
            // Keeps the client id but takes the field definition from the metadata, looked up by
            // field name.
            QueryField field = new QueryField(input.getId(), dsMetadata.getField(fieldName));
            registerField(field);
            return field;
        }
    }

    class ToAggregatedField implements Function<ClientQueryAggregatedField, QueryAggregatedField> {
        @Override
        public QueryAggregatedField apply(ClientQueryAggregatedField input) {
            // An empty id becomes null, so registerField later skips the aggregate and nothing can
            // refer to it.
            String id = Strings.emptyToNull(input.getId());
            String aggregateFunction = Strings.nullToEmpty(input.getAggregateFunction());
            String aggregateFirstLevelFunction = Strings.nullToEmpty(input.getAggregateFirstLevelFunction());
            Expression expression = getExpression(input);
            com.google.common.base.Optional<AppField> aggregateOverQueryField = com.google.common.base.Optional.absent();
            DataSourceField aggregateOverDSField = null;

            // A reference is first looked up among fields already registered by this query,
            // including earlier aggregates, and only then among data source fields; an unknown
            // name throws.
            if (queryFields.containsKey(input.getFieldReference())) {
                aggregateOverQueryField = com.google.common.base.Optional.fromNullable(queryFields.get(input.getFieldReference()));
            } else {
                aggregateOverDSField = dsMetadata.getField(input.getFieldReference());
                if (aggregateOverDSField == null) {
                    throw new RuntimeException("Can't create aggregate for unknown field.");
                }
            }

            // Exactly one of the two candidates is non-null at this point, so this picks whichever
            // lookup succeeded.
            AppField field = MoreObjects.firstNonNull(aggregateOverQueryField.orNull(), aggregateOverDSField);
            QueryAggregatedField aggregate;

            // A custom expression wins over the function names; for example, function "Count" with
            // first-level "Sum" builds a two-level aggregate, while an empty function with
            // first-level "Avg" builds "Sum" over "Avg".
            if (expression != null) {
                aggregate = new QueryCustomAggregate(id, field, expression);
            } else if (AggregateCreator.Function.AggregateFormula.name().equals(aggregateFunction)) {
                aggregate = new QueryAggregateFormula(id, field);
            } else if (!aggregateFunction.isEmpty() && !aggregateFirstLevelFunction.isEmpty()) {
                aggregate = new QueryAggregateFunction(id, field, aggregateFunction, aggregateFirstLevelFunction);
            } else if (!aggregateFunction.isEmpty()) {
                aggregate = new QueryAggregateFunction(id, field, aggregateFunction);
            } else if (aggregateFunction.isEmpty() && !aggregateFirstLevelFunction.isEmpty()) {
                aggregate = new QueryAggregateFunction(id, field, "Sum", aggregateFirstLevelFunction);
            } else {
                // With no expression and neither function name set, a plain aggregated field over
                // the referenced field is built.
                aggregate = new QueryAggregatedField(id, field);
            }

            registerField(aggregate);
            return aggregate;
        }

        protected Expression getExpression(ClientQueryAggregatedField input) {
            String aggregateExpression = input.getAggregateExpression();
            ClientExpressionContainer container = input.getExpressionContainer();
            Expression expression = null;
            // A string expression is parsed first, but an object in the container, when present,
            // replaces that result.
            if (!Strings.isNullOrEmpty(aggregateExpression)) {
                expression = evaluator.parseExpression(aggregateExpression);
            }
            if (container != null && container.getObject() != null) {
                ClientExpressionToDomELExpression toDomELExpressionConverter = new ClientExpressionToDomELExpression(evaluator);
                expression = toDomELExpressionConverter.convert(container.getObject());
            }
            return expression;
        }
    }

    /**
     * A null range string throws; any other string, including an empty one, goes to the factory,
     * which builds a range typed as java.sql.Date.
     */
    protected Object convert(ClientRelativeDateRange relativeDateRange) {
        String dateRangeExpression = relativeDateRange.getValue();
        if (dateRangeExpression != null) {
            return DateRangeFactory.getInstance(dateRangeExpression, java.sql.Date.class);
        } else {
            throw new RuntimeException("Unable to create Relative Date Range with empty expression");
        }
    }

    protected DateRange convert(ClientRelativeTimestampRange relativeTimestampRange) {
        String timestampRangeExpression = relativeTimestampRange.getValue();
        if (timestampRangeExpression != null) {
            return DateRangeFactory.getInstance(timestampRangeExpression, Timestamp.class);
        } else {
            throw new RuntimeException("Unable to create Relative Timestamp Range with empty expression");
        }
    }

    /**
     * Turns a parameter expression into a plain Java value: relative ranges become DateRange
     * objects, literals give their value, and lists are converted item by item, so nested lists
     * become nested Lists; any other type throws.
     */
    protected Object convert(ClientExpression expression) {
        if (expression instanceof ClientRelativeTimestampRange) {
            return convert((ClientRelativeTimestampRange) expression);
        } else if (expression instanceof ClientRelativeDateRange) {
            return convert((ClientRelativeDateRange) expression);
        } else if (expression instanceof ClientLiteral) {
            return ((ClientLiteral) expression).getValue();
        } else if (expression instanceof ClientList) {
            ClientList valueList = (ClientList) expression;
            List<Object> result = new ArrayList<Object>(valueList.getItems().size());
            for (ClientExpression item : valueList.getItems()) {
                result.add(convert(item));
            }
            return result;
        } else {
            throw new RuntimeException("Unsupported parameter type.");
        }
    }

    protected void convert(ClientWhere where, AppQueryBuilder builder) {
        if (where == null) {
            return;
        }

        if (where.getFilterExpression() != null) {
            // A filter given only as a string is parsed; one given as an object tree is converted
            // directly, and the string is then ignored.
            if (where.getFilterExpression().getObject() == null) {
                Expression expression = parseExpression(where.getFilterExpression().getString());
                builder.setFilters(expression);
            } else {
                ClientExpressionToDomELExpression clientExpressionToDomELExpression = new ClientExpressionToDomELExpression(evaluator);
                builder.setFilters(clientExpressionToDomELExpression.convert(where.getFilterExpression().getObject()));
            }
        }

        if (where.getParameters() != null) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            for (java.util.Map.Entry<String, ClientExpressionContainer> parameter : where.getParameters().entrySet()) {
                // An object value takes precedence and is converted; a string value is stored as
                // the raw string without parsing; a container with neither throws.
                if (parameter.getValue().getObject() != null) {
                    parameterMap.put(parameter.getKey(), convert(parameter.getValue().getObject()));
                } else if (parameter.getValue().getString() != null) {
                    parameterMap.put(parameter.getKey(), parameter.getValue().getString());
                } else {
                    throw new IllegalArgumentException("Filter parameter has empty value");
                }
            }
            builder.setParameters(parameterMap);
        }
    }

    /**
     * A null string returns null rather than throwing; parse failures are rethrown as JSException.
     */
    protected Expression parseExpression(String expression) {
        if (expression == null) {
            return null;
        }
        try {
            return evaluator.parseExpression(expression, true);
        } catch (DomELParsingException e) {
            throw new JSException(e);
        }
    }

    protected Validator getValidator() {
        return validator;
    }

    public ImmutableDataSourceMetadata getDataSourceMetadata() {
        return dsMetadata;
    }

    /**
     * Returns the live map, so changes made by callers affect later field resolution.
     */
    public Map<String, AppField> getQueryFields() {
        return queryFields;
    }

    public Map<String, AppField> getQueryGroups() {
        return queryGroups;
    }
}
