/*
 * Abstract fluent builder that gathers query parts (fields, aggregates, filter, parameters, order,
 * source URI, calculated fields, limit) and leaves assembling the AppQuery to subclasses through
 * build(). Each chaining method stores its value through a setter and returns the builder cast to
 * B so calls can continue. List getters return an empty list when nothing was set, so build code
 * need not check for null. validate lets a subclass check the finished query with an optional Bean
 * Validation validator.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.query.el.ExpressionLanguage;
import com.brirenex.ji.adhoc_engine.query.select.Select;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

/**
 * B is the concrete builder type; the unchecked "(B) this" casts assume a subclass names itself as
 * B.
 */
public abstract class AppQueryBuilder<T extends AppField, A extends AppField, B extends AppQueryBuilder> {

    private List<T> fields;
    private List<A> aggregates;
    /**
     * Only this field records REGULAR versus DISTINCT; setFields and setDistinctFields both write
     * it, so the last call decides.
     */
    private Select.SelectType selectType = Select.SelectType.REGULAR;
    private Expression filters;
    private Map<String, Object> parameters;
    private List<Order> order;
    private String dataSourceUri;
    private List<CalculatedField> calculatedFields;
    private Integer limit;
    private Validator validator;

    public B aggregate(List<A> aggregates){
        // Copied into a new list, so later changes to the caller's list do not reach the builder.
        setAggregates(new ArrayList<>(aggregates));
        return (B) this;
    }

    public B aggregate(A... aggregates){
        return aggregate(Arrays.asList(aggregates));
    }

    public B where(Expression filters) {
        setFilters(filters);
        return (B) this;
    }

    public B where(ExpressionLanguage filters) {
        setFilters(filters.build());
        return (B) this;
    }

    /**
     * Only this overload sets parameters; plain where(filters) keeps any parameters set before.
     */
    public B where(Expression filters, Map<String, Object> parameters) {
        where(filters);
        setParameters(parameters);
        return (B) this;
    }
    public B orderBy(Order... order){
        // Arrays.asList wraps the varargs array in a fixed-size list; it is not copied as in
        // aggregate.
        setOrder(Arrays.asList(order));
        return (B) this;
    }

    public B from(String uri) {
        setDataSourceUri(uri);
        return (B) this;
    }

    public B from(String uri, CalculatedField... calcFields) {
        setDataSourceUri(uri);
        // from(uri) without calculated fields leaves any list set earlier in place.
        setCalculatedFields(Arrays.asList(calcFields));
        return (B) this;
    }

    public B limit(int limit) {
        // The limit stays null until this or setLimit is called.
        setLimit(limit);
        return (B) this;
    }

    public B withValidator(Validator validator) {
        this.validator = validator;
        return (B) this;
    }

    public abstract AppQuery build();

    public List<T> getFields() {
        // Returns the stored list itself when set, or an immutable empty list.
        return fields == null ? Collections.emptyList() : fields;
    }

    public void setFields(List<T> fields) {
        setSelectType(Select.SelectType.REGULAR);
        this.fields = fields;
    }

    /**
     * Shares the fields list with setFields; only the select type differs.
     */
    public void setDistinctFields(List<T> fields) {
        setSelectType(Select.SelectType.DISTINCT);
        this.fields  = fields;
    }

    public Select.SelectType getSelectType() {
        return selectType;
    }

    public void setSelectType(Select.SelectType selectType) {
        this.selectType = selectType;
    }

    protected List<A> getAggregates() {
        return aggregates == null ? Collections.emptyList() : aggregates;
    }

    public void setAggregates(List<A> aggregates) {
        this.aggregates = aggregates;
    }

    protected Expression getFilters() {
        return filters;
    }

    public void setFilters(Expression filters) {
        this.filters = filters;
    }

    protected Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    protected List<Order> getOrder() {
        return order == null ? Collections.emptyList() : order;
    }

    public void setOrder(List<Order> order) {
        this.order = order;
    }

    protected List <? extends Order> getLinkedOrder(AppQuery query) {
        List <Order> order = getOrder();
        // Links every order item to the given query before the list is copied; with no order set,
        // the helper receives an empty list.
        AppQueryAware.AppQueryAwareHelper.setQuery(order, query);
        // The query gets its own copy, separate from the builder's list.
        return new ArrayList<>(order);
    }

    protected String getDataSourceUri() {
        return dataSourceUri;
    }

    public void setDataSourceUri(String dataSourceUri) {
        this.dataSourceUri = dataSourceUri;
    }

    protected List<CalculatedField> getCalculatedFields() {
        return calculatedFields == null ? Collections.emptyList() : calculatedFields;
    }

    public void setCalculatedFields(List<CalculatedField> calculatedFields) {
        this.calculatedFields = calculatedFields;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    protected Integer getLimit() {
        return limit;
    }

    public void validate(AppQuery query) {
        // With no validator supplied, validation is skipped.
        if (validator == null) {
            return;
        }
        Set<ConstraintViolation<AppQuery>> violations = validator.validate(query);
        if (!violations.isEmpty()) {
            // All violations go into one exception whose message includes the query's string form.
            throw new ConstraintViolationException(String.format("Failed to validate query:\n %s", query), violations);
        }
    }
}
