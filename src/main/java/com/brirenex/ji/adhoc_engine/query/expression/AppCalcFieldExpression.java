/*
 * A generic function whose Java type is taken from its first operand, or null when it has no
 * operands.
 */
package com.brirenex.ji.adhoc_engine.query.expression;

import com.brirenex.ji.adhoc_engine.query.AppGenericFunction;

@Deprecated
public class AppCalcFieldExpression extends AppGenericFunction {

    @Override
    public String getJavaType() {
        if (getOperandCount() > 0) {
            return getOperand(0).getJavaType();
        } else {
            return null;
        }
    }

}
