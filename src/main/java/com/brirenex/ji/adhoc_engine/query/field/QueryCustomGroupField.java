/*
 * Holds a group-by field whose grouping is defined by an Expression, which the constructors keep
 * non-null. Only the expression's text is serialized: readObject stores it in a transient field,
 * and init later rebuilds the Expression through an ExpressionEvaluator. Until init runs on a
 * deserialized instance, expression is unset. Equality and hashing add the expression to the
 * superclass result.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc_engine.model.QueryPostInitialize;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckQueryCustomGroupField;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.NotNull;

@CheckQueryCustomGroupField
public class QueryCustomGroupField extends CommonQueryGroupField implements QueryPostInitialize, Serializable {

	private static final long serialVersionUID = 281919878699863205L;

	@NotNull private Expression expression;
    
    private transient String intermittentExpression;
    
    public static final String GROUPBY_RUNTIME_EXP_PREFIX = "GROUPBY_RUNTIME_EXP_";

    /**
     * A Literal built from two nulls gives a default-built instance a non-null expression.
     */
    public QueryCustomGroupField() {
        this.expression = new Literal(null, null);
    }
    
    public QueryCustomGroupField(String id, DataSourceField field, Expression expression) {
        super(id, field);
        setExpression(expression);
    }

    /**
     * Identical to the three-argument constructor except that the categorizer is also passed to
     * the superclass.
     */
    public QueryCustomGroupField(String id, String categorizer, DataSourceField field, Expression expression) {
        super(id, categorizer, field);
        setExpression(expression);
    }

  
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Throws NullPointerException if called on a deserialized instance before init has replaced
     * the pending text with a parsed Expression.
     */
    public String getExpressionString() {
        return expression.toString();
    }
    
    protected void setExpression(final Expression expression) {
        // Rejects null with NullPointerException, so the walk and the assignment only ever see a
        // real expression.
        Preconditions.checkNotNull(expression, "Missing expression");

        /*
         * Walk the expression, collecting operator names
         */
        final Object [] result = new Object[] {""};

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
        // The superclass comparison runs first, and then the exact-class check excludes subclasses
        // and other types.
        if (!super.equals(o)) {
            return false;
        }
        
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final QueryCustomGroupField that = (QueryCustomGroupField) o;

        return expression.equals(that.expression);

    }
    
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Worked example: a super hash of 2 and an expression hash of 10 give 31*2+10 = 72, and a
        // null expression contributes 0.
        result = 31 * result + (expression != null ? expression.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QueryCustomGroupField{" +
                "expression=" + expression +
                "} " + super.toString();
    }

    private void writeObject(final ObjectOutputStream oos) throws IOException {
    	// Writes the expression as a single text object without defaultWriteObject, matching the
    	// single readObject call below.
    	oos.writeObject(expression != null ? expression.toString() : null);
    }

    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
       // Only the text is kept, because parsing needs an evaluator that is passed later to init.
       this.intermittentExpression = (String) ois.readObject();
    }

    @Override
    public void init(final ExpressionEvaluator evaluator) throws Exception {
        // The check skips instances that were constructed directly, and resetting the text to null
        // makes a second init a no-op.
        if (this.intermittentExpression != null) {
            this.expression = Objects.requireNonNull(evaluator).parseExpression(this.intermittentExpression);
            this.intermittentExpression = null;
        }
    }
}
