/*
 * Abstract visitor whose every visit overload does nothing, so subclasses override only the
 * callbacks they care about, as Where.getFilterFields does for filter variables and the
 * level-expansion validator does for expandables. Each visitor carries a QueryVisitorContext that
 * getContext returns.
 */
package com.brirenex.ji.adhoc_engine.query.ast;

import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryDimension;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;

/**
 * Base class for Query Visitor, provides default no-op implementation of all visitor methods
 */
public abstract class BaseQueryVisitor implements QueryVisitor {

    private QueryVisitorContext context = null;


    /**
     * A fresh, empty context is created per visitor, so its id generation strategy stays null
     * until someone sets it.
     */
    public BaseQueryVisitor() {
        context = new QueryVisitorContext();
    }

    /**
     * Keeps the given context reference, which lets several visitors share one context and its
     * settings.
     */
    public BaseQueryVisitor(QueryVisitorContext context) {
        this.context = context;
    }

    @Override
    public QueryVisitorContext getContext() {
        return context;
    }

    @Override
    public void visit(Order order) {
    }

    @Override
    public void visit(QueryField field) {
    }

    @Override
    public void visit(QueryAggregatedField field) {
    }

    @Override
    public void visit(CalculatedField cf) {
    }

    @Override
    public void visit(GroupAxisName groupAxisName, QueryGroupField groupField) {
    }

    @Override
    public void visit(GroupAxisName groupAxisName, QueryDimension dimension) {
    }

    @Override
    public void visit(GroupAxisName axisName, Expandable expandable) {

    }

    /**
     * Where.accept calls this for filter variables whose full name does not match a data source
     * parameter name.
     */
    @Override
    public void visit(Variable filterVariable) {
    }

    @Override
    public void visit(String paramName, Object paramValue, Variable variable) {
    }
}
