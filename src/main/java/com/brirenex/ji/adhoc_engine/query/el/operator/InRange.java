package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.ji.adhoc_engine.query.el.AppExpression;
import com.brirenex.ji.adhoc_engine.query.el.List;
import com.brirenex.ji.adhoc_engine.query.el.Literal;
import com.brirenex.ji.adhoc_engine.query.el.Range;

/**
 * This class defines the 'in' range operator expression for filter expressions.
 * The right hand side argument is a range with both start and end set.
 */
public class InRange extends In {

    private InRange(List operands) {
        super(operands);
    }

    public static InRange in( AppExpression lhs, Range rhs) {
        checkArguments(lhs, rhs);
        // Must follow checkArguments: a null rhs would otherwise fail here on getStart().
        checkRange(rhs.getStart(), rhs.getEnd());
        return new InRange(new List(lhs, rhs));
    }

    /**
     * Throws JSException, while checkArguments throws a plain RuntimeException.
     */
    static void checkRange(Literal start, Literal end) {
        if (start == null || end == null) {
            throw new JSException("Error creating 'in' filter for range expression. Both sides of expression must not be null!");
        }
    }

    @Override
    public Range getRhs() {
        return (Range) rhs;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(lhs.toString()).append(" ").append(IN).append(" ").append(rhs.toString()).toString();
    }
}
