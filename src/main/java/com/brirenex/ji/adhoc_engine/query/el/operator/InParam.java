package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.brirenex.ji.adhoc_engine.query.el.AppExpression;
import com.brirenex.ji.adhoc_engine.query.el.List;

/**
 * This class defines the 'in' operator expression for filter expressions
 * whose right hand side argument is an arbitrary expression.
 */
public class InParam extends In {


    /**
     * Protected, so subclasses can reuse the two-operand layout. The factory runs the null check
     * first.
     */
    protected InParam(List operands) {
        super(operands);
    }

    /**
     * The right side may be any expression, unlike InList and InRange.
     */
    public static InParam in( AppExpression lhs, AppExpression rhs) {
        checkArguments(lhs, rhs);
        return new InParam(new List(lhs, rhs));
    }

    @Override
    public AppExpression getRhs() {
        return super.getRhs();
    }

    @Override
    public String toString() {
        return new StringBuilder().append(lhs.toString()).append(" ").append(IN).append(" ").append(rhs.toString()).toString();
    }
}
