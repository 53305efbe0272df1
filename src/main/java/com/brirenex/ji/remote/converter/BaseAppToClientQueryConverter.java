/*
 * Converts a server-side ad hoc query into its client DTO form. toClient asks the subclass for an
 * empty client query, then fills its select, where, from and limit through overloaded convert
 * methods. Plain and aggregated select fields are mapped separately. Filter expressions go through
 * the injected expression converter, and parameters become literal, null or list expressions.
 * Where and from conversions return null instead of an object equal to a freshly built empty DTO,
 * so absent parts stay unset; subclasses supply the query instance and the group-by and order
 * conversions.
 */
package com.brirenex.ji.remote.converter;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.jasperserver.dto.adhoc.query.ClientWhere;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientList;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientNull;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryAggregatedField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryField;
import com.brirenex.jasperserver.dto.adhoc.query.from.ClientFrom;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import com.brirenex.jasperserver.dto.adhoc.query.select.ClientSelect;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.Identifiable;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.BaseQuery;
import com.brirenex.ji.adhoc_engine.query.FromSource;
import com.brirenex.ji.adhoc_engine.query.Where;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFormula;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryIgnoredAggregate;
import com.brirenex.ji.adhoc_engine.query.group.GroupBy;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.select.Select;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseAppToClientQueryConverter<S extends BaseQuery, T extends ClientQuery, O extends ToClientConversionOptions>
        implements ToClientConverter<S, T, O> {

    /**
     * Injected by the container and used only by convert(Expression), so it must be set before any
     * query with filters is converted.
     */
    @Resource
    ExpressionToClientConverter expressionToClientConverter;

    @Override
    public T toClient(S serverQuery, O options) {
        // A new client query comes from the subclass on each call; all later steps only set
        // properties on it.
        T clientQuery = newClientQuery();

        clientQuery.setSelect(convert(serverQuery.getSelect()));
        clientQuery.setWhere(convert(serverQuery.getWhere()));
        clientQuery.setFrom(convertToFrom(serverQuery.getFrom()));
        // The limit is copied unchanged, including a null value.
        clientQuery.setLimit(serverQuery.getLimit());

        return clientQuery;
    }

    /**
     * Called once per toClient call, so each call should get its own instance.
     */
    protected abstract T newClientQuery();

    protected abstract ClientGroupBy convert(GroupBy groupBy, ToClientConversionOptions options);

    protected abstract ClientOrder convert(Order order, ToClientConversionOptions options);

    protected ClientSelect convert(FlatSelect flatSelect) {
        ClientSelect select = new ClientSelect();

        List<QueryField> fields = flatSelect.getFields();
        List<QueryAggregatedField> aggregations = flatSelect.getAggregations();

        // A null or empty field list leaves both the regular and the distinct field lists unset on
        // the select.
        if (CollectionUtils.isNotEmpty(fields)) {

            List<ClientQueryField> queryFields = fields.stream().map(this::convert).collect(Collectors.toList());

            // Only the REGULAR type fills the plain field list; every other select type puts the
            // same converted fields into the distinct list.
            if (flatSelect.getType() == Select.SelectType.REGULAR)
                select.setFields(queryFields);
            else
                select.setDistinctFields(queryFields);
        }
        // Aggregations are handled independently of fields, so a select may carry either, both or
        // neither.
        if (CollectionUtils.isNotEmpty(aggregations)) {
            select.setAggregations(aggregations.stream().map(this::convert).collect(Collectors.toList()));
        }

        return select;
    }

    protected ClientFrom convertToFrom(FromSource fromSource) {
        // A null source returns before getDataSource is called.
        if (fromSource == null) return null;
        ClientFrom result = new ClientFrom(fromSource.getDataSource());

        // an empty from is treated as absent
        ClientFrom emptyClientFrom = new ClientFrom();
        if (result.equals(emptyClientFrom)) {
            return null;
        }

        return result;
    }

    protected ClientQueryField convert(QueryField queryField) {
        ClientDataSourceField dataSourceField = convert(queryField.getDataSourceField());
        ClientQueryField field = new ClientQueryField().setDataSourceField(dataSourceField).setFieldName(queryField.getFieldName());
        // The id is kept only when it differs from the field name: id "s1" with name "sales" sets
        // the id, while "sales" with "sales" leaves it unset. The null-safe comparison also treats
        // two nulls as equal.
        if (!StringUtils.equals(queryField.getId(), queryField.getFieldName())) {
            field.setId(queryField.getId());
        }
        return field;
    }

    protected ClientDataSourceField convert(DataSourceField field) {
        // Null-safe, so a query field without a data source field yields a client field whose data
        // source field is null.
        if (field == null) return null;
        return new ClientDataSourceField()
                .setName(field.getName())
                .setHierarchyName(field.getHierarchyName())
                .setFormat(field.getFormat())
                .setType(field.getType())

                .setAggregateArg(field.getAggregateArg())
                .setAggregateExpression(field.getAggregateExpression())
                .setAggregateFunction(field.getAggregateFunction())
                .setAggregateType(field.getAggregateType());
    }

    protected ClientQueryAggregatedField convert(QueryAggregatedField aggregatedField) {
        ClientDataSourceField dataSourceField = convert(aggregatedField.getDataSourceField());
        AppField refField = aggregatedField.getField();
        String fieldRef = null;
        // The reference prefers the Identifiable id and falls back to the name. Guava's
        // firstNonNull throws a NullPointerException when both are null, and the cast assumes the
        // id is a String. Non-identifiable fields leave the reference null.
        if (refField instanceof Identifiable) {
            fieldRef = (String) MoreObjects.firstNonNull(((Identifiable) refField).getId(),
                    refField.getName());
        }

        // emptyToNull turns an empty id or reference into null before the later
        // id-versus-reference comparison.
        ClientQueryAggregatedField field = new ClientQueryAggregatedField().setDataSourceField(dataSourceField).setId(Strings.emptyToNull(aggregatedField.getId())).setFieldReference(Strings.emptyToNull(fieldRef));

        // Only one branch runs. Functions copy both function names, formulas and ignored
        // aggregates copy the aggregate function type, and custom aggregates wrap their expression
        // string. Any other subclass gets no function or expression.
        if (aggregatedField instanceof QueryAggregateFunction) {
            field.setAggregateFunction(Strings.emptyToNull(((QueryAggregateFunction) aggregatedField).getAggregateFunction()));
            field.setAggregateFirstLevelFunction(Strings.emptyToNull(((QueryAggregateFunction) aggregatedField).getAggregateFirstLevelFunction()));

        } else if (aggregatedField instanceof QueryAggregateFormula || aggregatedField instanceof QueryIgnoredAggregate) {
            field.setAggregateFunction(aggregatedField.getAggregateFunctionType());

        } else if (aggregatedField instanceof QueryCustomAggregate) {
            String expression = ((QueryCustomAggregate) aggregatedField).getExpressionString();
            field.setExpressionContainer(new ClientExpressionContainer(expression));

        }

        // A type is set only for resolved, non-ignored aggregates. If toAlias rejects the Java
        // type with an IllegalArgumentException, the type becomes null instead of failing the
        // whole conversion.
        if (aggregatedField.isResolved() && !(aggregatedField instanceof QueryIgnoredAggregate)) {
            try {
                field.setAggregateType(JavaAliasConverter.toAlias(aggregatedField.getType()));
            } catch (IllegalArgumentException e) {
                field.setAggregateType(null);
            }
        }
        // An id equal to the reference is redundant and is dropped. For example, id "Sales" with
        // reference "Sales" keeps only the reference, and two nulls also compare equal.
        if (StringUtils.equals(field.getId(), field.getFieldReference())) {
            field.setId(null);
        }
        return field;
    }

    protected ClientWhere convert(Where where) {
        if (where == null) return null;

        Expression filters = where.getFilters();
        // Filters are converted only when present; otherwise the where starts with a null filter
        // expression.
        ClientWhere clientWhere = new ClientWhere(filters != null ? convert(filters) : null);

        // Parameters are set only for a non-empty map, so an empty map leaves them unset.
        if (where.getParameters() != null && where.getParameters().size() > 0) {
            clientWhere.setParameters(
                    convertParameterMap(where.getParameters())
            );
        }

        ClientWhere empty = new ClientWhere();
        // A where with neither filters nor parameters equals the empty instance and is returned as
        // null.
        if (clientWhere.equals(empty)) return null;

        return clientWhere;
    }

    protected Map<String, ClientExpressionContainer> convertParameterMap(Map<String, Object> parameters) {
        // Keys are copied as they are, and each converted value is wrapped in its own container.
        // HashMap keeps no key order.
        Map<String, ClientExpressionContainer> resultParameters = new HashMap<>();
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            ClientExpression resultParam = convertParameter(param.getValue());
            resultParameters.put(param.getKey(), new ClientExpressionContainer(resultParam));
        }
        return resultParameters;
    }

    protected ClientExpression convertParameter(Object parameter) {
        // Checks run in order. Null becomes ClientNull, and types ObjectType knows from their Java
        // class name become literals. Lists are converted item by item into a ClientList, and a
        // User is reduced to its username. Anything else is passed to the literal factory.
        if (parameter == null)
            return new ClientNull();
        // check if parameter is scalar
        ObjectType parameterObjectType = ObjectType.getObjectTypeFromDefaultJavaType(parameter.getClass().getName());
        String parameterType = parameterObjectType != null ? parameterObjectType.getType() : null;
        if (parameterType != null)
            return ClientLiteralFactory.createLiteral(parameter);
        // check if parameter is List
        if (parameter instanceof List) {
            List<ClientExpression> items = new ArrayList<>();
            for (Object value : (List) parameter) {
                items.add(convertParameter(value));
            }
            return new ClientList(items);
        }
        // if parameter is User then convert it to String
        if (parameter instanceof User) {
            return ClientLiteralFactory.createLiteral(((User) parameter).getUsername());
        }
        return ClientLiteralFactory.createLiteral(parameter);
    }

    protected ClientExpression convert(Expression expression) {
        // No conversion options are passed; the converter's result is unwrapped with getObject.
        return expressionToClientConverter.toClient(expression, null).getObject();
    }

    protected List<ClientExpression> convert(List<Expression> list) {
        List<ClientExpression> expressions = new ArrayList<>();
        // The list must not be null; the output keeps the input order, one expression per element.
        for (Expression expression : list)
            expressions.add(convert(expression));
        return expressions;
    }

    protected List<? extends ClientOrder> convertToOrder(List<? extends Order> orders,
                                                         final ToClientConversionOptions options) {
        List<ClientOrder> clientOrders = null;
        if (orders != null) {
            // Lists.transform returns a lazy view, and copying it into a new list runs convert
            // once per order right away, keeping the input order.
            clientOrders = Lists.newArrayList(Lists.transform(orders, new Function<Order, ClientOrder>() {
                public ClientOrder apply(Order order) {
                    return convert(order, options);
                }
            }));
            // An empty result is returned as null, the same as a null input list.
            if (clientOrders.isEmpty()) {
                clientOrders = null;
            }
        }
        return clientOrders;
    }

    /**
     * Based on the instance of a field, retrieve the ID if it is identifiable.
     * If ID is null or not identifiable, the name is used.
     *
     * @param field AppField
     * @return String containing a reference ID that can preferrably point to resource or used field name
     */
    protected String getFieldReference(AppField field) {
        String reference = null;
        if (field != null) {
            if (field instanceof Identifiable) {
                Identifiable identifiable = (Identifiable) field;
                // toString lets ids of any type be used, unlike the String cast in the
                // aggregated-field conversion. A null field returns null, and a field with a null
                // id falls back to its name.
                reference = identifiable.getId() != null ? identifiable.getId().toString() : null;
            }
            if (reference == null) {
                reference = field.getName();
            }
        }
        return reference;
    }

}
