/*
 * A group-by field whose grouping value is an expression over a DataSourceField, optionally with a
 * categorizer handed to CommonQueryGroupField. The class-level CheckQueryCustomGroupField
 * constraint is checked by QueryCustomGroupFieldValidator. Both argument constructors store the
 * expression through setExpression, which rejects null, while the no-arg constructor stores a
 * placeholder Literal.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckQueryCustomGroupField;

import javax.validation.constraints.NotNull;

@CheckQueryCustomGroupField
public class QueryCustomGroupField extends CommonQueryGroupField {
    public final static String GROUPBY_RUNTIME_EXP_PREFIX = "GROUPBY_RUNTIME_EXP_";

    @NotNull
    private Expression expression;

    public QueryCustomGroupField() {
        // The superclass no-arg constructor runs implicitly. The null Literal keeps expression
        // non-null for equals and getExpressionString.
        this.expression = new Literal(null, null);
    }

    public QueryCustomGroupField(String id, DataSourceField field, Expression expression) {
        super(id, field);
        setExpression(expression);
    }

    public QueryCustomGroupField(String id, String categorizer, DataSourceField field, Expression expression) {
        super(id, categorizer, field);
        setExpression(expression);
    }

    public Expression getExpression() {
        return expression;
    }

    public String getExpressionString() {
        return expression.toString();
    }

    /**
     * Null input throws NullPointerException before anything changes. The tree is walked before
     * assignment, so a failing walk leaves the old expression intact.
     */
    protected void setExpression(final Expression expression) {
        Preconditions.checkNotNull(expression, "Missing expression");

        final Object[] result = {""};
        ExpressionWalker ew = new ExpressionWalker() {
            public void operator(Operator op) {
                result[0] = Strings.nullToEmpty(op.getName());
                super.operator(op);
            }
        };
        ew.walk(expression);

        this.expression = expression;
    }

    @Override
    public boolean equals(Object o) {
        // The superclass comparison runs first. The getClass check then guards the cast, so an
        // instance of a different subclass is never equal to this one.
        if (!super.equals(o)) return false;
        if (o == null || getClass() != o.getClass()) return false;

        QueryCustomGroupField that = (QueryCustomGroupField) o;

        return expression.equals(that.expression);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the expression hash, in step with equals.
        result = 31 * result + (expression != null ? expression.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QueryCustomGroupField{" +
                "expression=" + expression +
                "} " + super.toString();
    }
}
