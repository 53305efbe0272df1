package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.brirenex.ji.adhoc_engine.query.el.AppExpression;
import com.brirenex.ji.adhoc_engine.query.el.List;

/**
 * This class defines the 'in' list operator expression for filter expressions.
 * The right hand side argument is a list of expressions.
 */
public class InList extends In {


    private InList(List operands) {
        super(operands);
    }

    public static InList in( AppExpression lhs, List rhs) {
        // The same null check as the other 'in' factories, inherited from In.
        InRange.checkArguments(lhs, rhs);
        return new InList(new List(lhs,rhs));
    }

    @Override
    public List getRhs() {
        return (List) super.getRhs();
    }

    @Override
    public String toString() {
        return new StringBuilder().append(lhs.toString()).append(" ").append(IN).append(" ").append(rhs.toString()).toString();
    }
}
