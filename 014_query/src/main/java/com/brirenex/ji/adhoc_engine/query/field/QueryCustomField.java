/*
 * A query field whose value is an expression over an AppField, with equals and hashCode extended
 * by that expression. The class-level CheckQueryCustomField constraint is checked by
 * QueryCustomFieldValidator, which tests whether the expression is valid. Every constructor except
 * the no-arg one routes through setExpression, which rejects null. The copy constructor gives the
 * copy its own clone of an Operator expression and shares any other expression as is.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckQueryCustomField;

import javax.validation.constraints.NotNull;

@CheckQueryCustomField
public class QueryCustomField<T extends AppField> extends QueryField {
    @NotNull
    private Expression expression;

    public final static String FIELD_RUNTIME_EXP_PREFIX = "FIELD_RUNTIME_EXP_";

    public QueryCustomField() {
        super();
        // A Literal with null parts keeps expression non-null, so getExpressionString, equals and
        // hashCode work on a field built without arguments.
        expression = new Literal(null, null);
    }

    public QueryCustomField(String id, T field, Expression expression) {
        super(id, field);
        setExpression(expression);
    }

    public QueryCustomField(T field, Expression expression) {
        // The id is left null.
        this(null, field, expression);
    }

    public QueryCustomField(QueryCustomField<T> queryField) {
        super(queryField);
        // Cloning the Operator means later changes to the copy's operator tree do not reach the
        // source field's expression.
        if (queryField.expression instanceof Operator) {   // TODO: need to get rid of this business
            setExpression((Expression) ((Operator) queryField.expression).clone());
        } else {
            setExpression(queryField.expression);
        }
    }

    public Expression getExpression() {
        return expression;
    }

    public String getExpressionString() {
        return expression.toString();
    }

    /**
     * A null expression throws NullPointerException with "Missing expression". The whole tree is
     * walked before the field is assigned, so if the walk throws, the previous expression stays in
     * place.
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
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        QueryCustomField that = (QueryCustomField) o;

        // There is no null check because the constructors and setExpression keep expression
        // non-null.
        return expression.equals(that.expression);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The 31-based mix of the superclass hash and the expression hash matches equals, so equal
        // fields hash alike.
        result = 31 * result + (expression != null ? expression.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QueryCustomField{" +
                "expression=" + expression +
                "} " + super.toString();
    }
}
