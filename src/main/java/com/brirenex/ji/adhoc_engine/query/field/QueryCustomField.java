/*
 * Holds a query field whose value is defined by an Expression, which construction and copying keep
 * non-null. Serialization stores only the expression's text: readObject parks that text in a
 * transient field, and the expression stays unset until init parses it with an
 * ExpressionEvaluator. After deserialization, init must therefore run before the expression is
 * read. equals and hashCode extend the superclass versions with the expression.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.QueryPostInitialize;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckQueryCustomField;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.NotNull;

@CheckQueryCustomField
public class QueryCustomField<T extends AppField> extends QueryField implements QueryPostInitialize, Serializable {

	private static final long serialVersionUID = -9197070798144335049L;

	@NotNull private Expression expression;

    private transient String intermittentExpression;

    public static final String FIELD_RUNTIME_EXP_PREFIX = "FIELD_RUNTIME_EXP_";

    /**
     * Sets a Literal built from two nulls so that a default-built instance still has a non-null
     * expression.
     */
    public QueryCustomField() {
        this.expression = new Literal(null, null);
    }

    public QueryCustomField(String id, T field, Expression expression) {
        super(id, field);
        setExpression(expression);
    }

    public QueryCustomField(T field, Expression expression) {
        this(null, field, expression);
    }

    /**
     * An Operator expression gets its own clone for the copy, while any other Expression is shared
     * by reference with the source field.
     */
    public QueryCustomField(QueryCustomField<T> queryField) {
        super(queryField);
        if (queryField.expression instanceof Operator) {
            setExpression((Expression) ((Operator) queryField.expression).clone());
        } else {
            setExpression(queryField.expression);
        }
    }


    public Expression getExpression() {
        return expression;
    }

    /**
     * On a deserialized instance this throws NullPointerException until init has parsed the stored
     * text, because expression is not restored by readObject.
     */
    public String getExpressionString() {
        return expression.toString();
    }

    protected void setExpression(final Expression expression) {
        // A null argument fails here with NullPointerException before anything is walked or
        // assigned.
        Preconditions.checkNotNull(expression, "Missing expression");

        /*
         * Walk the expression, collecting operator names
         */
        final Object[] result = new Object[] { "" };

        new ExpressionWalker() {

            @Override
            public void operator(final Operator op) {
                result[0] = Strings.nullToEmpty(op.getName());
                super.operator(op);
            }
        }.walk(expression);

        this.expression = expression;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final QueryCustomField that = (QueryCustomField) o;

        // Reached only when both objects are exactly this class and the superclass fields match.
        return expression.equals(that.expression);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // For example, a super hash of 5 and an expression hash of 7 give 31*5+7 = 162. A null
        // expression, as right after deserialization, adds 0.
        result = 31 * result + (expression != null ? expression.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QueryCustomField{" + "expression=" + expression + "} "
                + super.toString();
    }

    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // Only the expression text is written and defaultWriteObject is not called, so readObject
        // must read exactly this one object back.
        oos.writeObject(expression != null ? expression.toString() : null);
    }

    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // No evaluator is available during deserialization, so the text waits here for init to
        // parse it.
        this.intermittentExpression = (String) ois.readObject();
    }

    @Override
    public void init(final ExpressionEvaluator evaluator) throws Exception {
        // This does nothing except after deserialization. Clearing the pending text makes repeated
        // calls no-ops, and the evaluator is required non-null only when there is text to parse.
        if (this.intermittentExpression != null) {
            this.expression = Objects.requireNonNull(evaluator).parseExpression(this.intermittentExpression);
            this.intermittentExpression = null;
        }
    }
}
