package com.brirenex.commons.formula;

import java.util.List;

/**
 * An expression text that defines a field.
 */
public interface Formula {
    String getExpression();

    /**
     * Name of the operator the formula applies, such as percent, percentOfRowParent or
     * percentOfColumnParent.
     */
    String getOperatorName();

    /**
     * The fields the operator is applied to, in argument order.
     */
    List getArguments();

    /**
     * True when the formula gives a field as a percentage of a total or of an enclosing group.
     */
    boolean isPercentOfParentCalculation();
}
