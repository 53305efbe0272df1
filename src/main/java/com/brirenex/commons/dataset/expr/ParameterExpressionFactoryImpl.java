/*
 * Builds an expression from a bound parameter value through the evaluator. A Collection or Java
 * array becomes an ExpressionList with one literal per element. Any other value becomes a single
 * literal. supportsParameterValue is the matching check a caller can run first.
 */
package com.brirenex.commons.dataset.expr;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;

/**
 * Turns a parameter value into an expression: a collection or array becomes a list of literals,
 * any other supported value a literal.
 */
public class ParameterExpressionFactoryImpl {

    public Expression createParameterExpression(ExpressionEvaluator evaluator, Object value) {
        // The null test comes before getClass, so a null value skips the list branch and falls
        // through to getLiteral.
        if (value instanceof Collection || (value != null && value.getClass().isArray())) {
            ExpressionList list = evaluator.getList();
            if (value instanceof Collection) {
                // Members are added in the collection's iteration order.
                for (Object o : (Collection<?>) value) list.addMember(evaluator.getLiteral(o));
            } else {
                // Array.get boxes primitive elements, so an int[] {1, 2} yields two literals for 1
                // and 2, in index order.
                for (int i = 0; i < Array.getLength(value); i++) list.addMember(evaluator.getLiteral(Array.get(value, i)));
            }
            return list;
        }
        return evaluator.getLiteral(value);
    }

    public boolean supportsParameterValue(ExpressionEvaluator evaluator, Object value) {
        // Null is tested first, so value.getClass is never reached on null. Collection and array
        // elements are not checked here.
        return value == null || value instanceof Collection || value.getClass().isArray() || value instanceof String
                || value instanceof Number || value instanceof Boolean || value instanceof Date || value instanceof Character;
    }
}
