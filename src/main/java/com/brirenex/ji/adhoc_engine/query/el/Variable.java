/*
 * Names a field in a filter expression and offers builder methods that place this variable on the
 * left of comparison and 'in' operators. Two variables are equal exactly when their names match,
 * and the name doubles as the printed form.
 */
package com.brirenex.ji.adhoc_engine.query.el;

import com.brirenex.ji.adhoc_engine.query.el.operator.Comparison;
import com.brirenex.ji.adhoc_engine.query.el.operator.In;
import com.brirenex.ji.adhoc_engine.query.el.operator.InList;
import com.brirenex.ji.adhoc_engine.query.el.operator.InRange;

/**
 * This class defines the variable expression for filter expressions.
 *
 */
@Deprecated
public class Variable implements AppExpression {

    private String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getVariable() {
        return name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Variable variable = (Variable) o;

        // The name must be non-null here and in hashCode, since both dereference it.
        if (!name.equals(variable.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Comparison eq(AppExpression expression) {
    	return Comparison.eq(this, expression);
    }

    //convenience method for literal string
    public Comparison eq(String value) {
    	// The String overload of Literal tags the value STRING, so v.eq("x") prints as v == 'x'.
    	return Comparison.eq(this, new Literal(value));
    }

    public Comparison notEq(AppExpression expression) {
    	return Comparison.notEq(this, expression);
    }

    public Comparison gtOrEq(AppExpression expression) {
    	return Comparison.gtOrEq(this, expression);
    }

    public Comparison ltOrEq(AppExpression expression) {
    	return Comparison.ltOrEq(this, expression);
    }

    public Comparison gt(AppExpression expression) {
    	return Comparison.gt(this, expression);
    }

    public Comparison lt(AppExpression expression) {
    	return Comparison.lt(this, expression);
    }

    public In in(Literal ... value) {
    	// The varargs array is handed to the List constructor and becomes the right-hand side of
    	// an InList.
    	return InList.in(this, new List(value));
    }

    public In in(Range range) {
    	// InRange.in rejects a range whose start or end literal is null.
    	return InRange.in(this, range);
    }


    @Override
    public String toString() {
        return name;
    }
}
