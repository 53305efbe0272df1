/*
 * Base node for a named operation over an operand List; subclasses set the name from their own
 * operation enums and read operands by position. and and or wrap this node as the left side of a
 * new Logical node, so chained calls nest leftward, e.g. a.and(b).or(c) gives or(and(a, b), c).
 */
package com.brirenex.ji.adhoc_engine.query.el;

import com.brirenex.ji.adhoc_engine.query.el.operator.Logical;

/**
 * This class defines the operator expression structure for filter expressions.
 */
@Deprecated
public class Operator implements AppExpression {

    protected String name;
    protected List operands;

    public Operator() {
    }

    public Operator(String name, List operands) {
        this.name = name;
        this.operands = operands;
    }

    public Operator(String name, AppExpression expression) {
        this.name = name;
        this.operands = Expressions.list(expression);
    }


    public String getName() {
        return name;
    }

    public List getOperands() {
        return operands;
    }

    @Override
    public String toString() {
        return name + " " + operands.toString() ;
    }

    public Operator and(AppExpression expression) {
    	return Logical.and(this, expression);
    }

    public Operator or(AppExpression expression) {
       return Logical.or(this, expression);
    }

}
