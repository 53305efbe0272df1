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
 * Visitor interface that allows to navigate throughout whole hierarchy of Query objects in a typical visitor form
 */

public interface QueryVisitor {

    //Query Visitor Entry points
    public void visit(QueryField field);

    public void visit(QueryAggregatedField field);

    public void visit(CalculatedField cf);

    /**
     * Group visits carry the axis name, so one visitor can tell which axis each element belongs
     * to.
     */
    public void visit(GroupAxisName groupAxisName, QueryGroupField groupField);

    public void visit(GroupAxisName groupAxisName, QueryDimension dimension);

    public void visit(GroupAxisName axisName, Expandable expandable);

    public void visit(Order order);

    //Visits variables that AREN'T Data Source Parameters
    public void visit(Variable variable);

    //Visits global Data Source Parameters
    public void visit(String paramName, Object paramValue, Variable variable); //Data Source Parameter with fallback Variable

    /**
     * Shared settings for the visit, such as the dimension id generation strategy.
     */
    public QueryVisitorContext getContext();
}
