/*
 * Represents an aggregated query field defined by an arbitrary expression rather than by a named
 * function. Every constructor that receives an expression stores it through setExpression. That
 * method rejects null, walks the tree and caches the name of the last operator visited, which
 * getAggregateFunction later returns. The class-level constraint routes instances to
 * QueryCustomAggregateValidator, and getAggregateFunctionType always reports the Custom function
 * name.
 */
package com.brirenex.ji.adhoc_engine.query.field.aggregates;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckCustomAggregate;

import javax.validation.constraints.NotNull;

@CheckCustomAggregate
public class QueryCustomAggregate<T extends AppField> extends QueryAggregatedField<T> {

    @NotNull
    private Expression expression;

    /**
     * Cached by setExpression; it is empty when the expression contains no operator.
     */
    private String expressionFunction;

    public QueryCustomAggregate(){
        super();

        // A placeholder literal keeps expression non-null, so getExpressionString and equals can
        // dereference it.
        this.expression = new Literal(null, null);
        this.expressionFunction = "";
    }

    public QueryCustomAggregate(String id, T field, Expression expression){
        super(id, field);

        setExpression(expression);
    }

    public QueryCustomAggregate(T field, Expression expression){
        this(null, field, expression);
    }

    public QueryCustomAggregate(QueryCustomAggregate<T> aggregatedField){
        super(aggregatedField);

        // Operator expressions are cloned for the copy, while any other expression object is
        // shared with the source by reference.
        if (aggregatedField.expression instanceof Operator) {
            setExpression((Expression)((Operator) aggregatedField.expression).clone());
        } else {
            setExpression(aggregatedField.expression);
        }
    }


    public Expression getExpression() {
        return expression;
    }

    public String getExpressionString() {
        return expression.toString();
    }

    protected void setExpression(Expression expression) {
        Preconditions.checkNotNull(expression, "Missing expression");

        // remembers the name of the last operator met while walking the expression
        final Object[] result = {""};
        ExpressionWalker walker = new ExpressionWalker() {
            @Override
            public void operator(Operator op) {
                // This is overwritten on every operator, so the walker's visiting order decides
                // which name is kept; a null name becomes "".
                result[0] = Strings.nullToEmpty(op.getName());
                super.operator(op);
            }
        };
        walker.walk(expression);

        // The fields are assigned only after the walk finishes, so a walk that throws leaves the
        // previous expression and function name in place.
        this.expression = expression;
        this.expressionFunction = result[0].toString();
    }

    protected String getAggregateFunction() {
        return expressionFunction;
    }

    @Override
    public String getAggregateFunctionType() {
        return AggregateCreator.Function.Custom.name();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        QueryCustomAggregate that = (QueryCustomAggregate) o;

        // expressionFunction is left out because it is derived from expression.
        return expression.equals(that.expression);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (expression != null ? expression.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QueryCustomAggregatedField{" +
                "aggregateExpression=" + expression +
                "} " + super.toString();
    }
}
