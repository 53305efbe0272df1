/*
 * Shared base for 'in' operators, keeping the two operands as lhs and rhs fields besides the
 * operand list; subclass factories validate both sides before construction.
 */
package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.brirenex.ji.adhoc_engine.query.el.AppExpression;
import com.brirenex.ji.adhoc_engine.query.el.List;
import com.brirenex.ji.adhoc_engine.query.el.Operator;

/**
 * This class defines the base 'in' operator expression for filter expressions.
 */
public abstract class In extends Operator {

    public static final String IN = "in";

    protected AppExpression lhs;
    protected AppExpression rhs;

    protected In(List operands) {
        super(IN, operands);
        // The list must hold at least two elements: index 0 is the tested expression and index 1
        // what it is tested against.
        lhs = operands.get(0);
        rhs = operands.get(1);
    }

    static void checkArguments(AppExpression lhs, AppExpression rhs) {
        if (lhs == null || rhs == null) {
            throw new RuntimeException("Error creating 'in' filter expression. Both sides of expression must not be null!");
        }
    }

    public AppExpression getLhs() {
        return lhs;
    }

    public AppExpression getRhs() {
        return rhs;
    }


}
