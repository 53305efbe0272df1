package com.brirenex.ji.adhoc_engine.query.el;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This class defines the list expression type for filter expressions: the operands of an
 * operator, or the values on the right of an 'in'.
 */
@Deprecated
public class List extends ArrayList<AppExpression> implements AppExpression {

    private static final long serialVersionUID = 1L;

    public List() {
    }

    public List(AppExpression... operands) {
        super(operands != null ? Arrays.asList(operands) : new ArrayList<AppExpression>());
    }

    public List(Collection<? extends AppExpression> operands) {
        super(operands != null ? operands : new ArrayList<AppExpression>());
    }

    /**
     * The members separated by commas, in parentheses: (1, 2, 'a').
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(get(i));
        }
        return sb.append(")").toString();
    }
}
