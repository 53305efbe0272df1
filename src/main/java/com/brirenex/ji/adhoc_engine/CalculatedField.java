package com.brirenex.ji.adhoc_engine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.ji.adhoc_engine.query.field.Formattable;

/**
 * Common interface for elements that uses data row as an input and returns some calculated expression as a result
 */
public interface CalculatedField extends AppField, Formattable{
    /**
     * Returns an expression used to calculate field value for each row
     * @return {@code Expression} object
     */
    Expression getExpression();
}
