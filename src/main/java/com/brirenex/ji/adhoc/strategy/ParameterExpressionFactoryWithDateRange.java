/*
 * Lets date range values serve as filter parameters, handling any DateRange itself and passing
 * other values to the parent factory. createParameterExpression turns a range into a string
 * expression when DateRangeUtil yields one, and otherwise into a timestamp or date literal of its
 * start. createParameterLiteral takes one bound of a relative range by operator and falls back to
 * createParameterExpression. supportsParameterValue admits every DateRange so such values reach
 * these methods.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterExpressionFactoryImpl;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;

import java.sql.Timestamp;

import net.sf.jasperreports.types.date.DateRange;
import net.sf.jasperreports.types.date.RelativeDateRange;
import net.sf.jasperreports.types.date.RelativeTimestampRange;

public class ParameterExpressionFactoryWithDateRange extends ParameterExpressionFactoryImpl {

    @Override
    public Expression createParameterExpression(ExpressionEvaluator evaluator, Object value) {
        if (value instanceof DateRange) {
            DateRange dateRange = (DateRange) value;
            // When DateRangeUtil yields an expression, that text is returned as a string
            // expression and the range's dates are not used.
            String expression = DateRangeUtil.getExpression(dateRange);
            if (expression != null) {
                return evaluator.getString(expression);
            } else {
                // Without an expression only the start is used: a Timestamp start gets a timestamp
                // literal, any other start a date literal.
                if (dateRange.getStart() instanceof Timestamp) {
                    return evaluator.getTimestamp((Timestamp) dateRange.getStart());
                } else {
                    return evaluator.getDate(dateRange.getStart());
                }
            }
        } else {
            return super.createParameterExpression(evaluator, value);
        }
    }

    /** 
     * Creates literals for relative date ranges: the range start for greater
     * comparisons and the range end for less comparisons.
     */
    public Expression createParameterLiteral(final ExpressionEvaluator evaluator,
            final Operator op, final Object value) {
        if (value instanceof RelativeDateRange) {
            RelativeDateRange dateRange = (RelativeDateRange) value;
            // A lower-bound comparison such as greater takes the range start and an upper-bound
            // one such as lessOrEqual takes the range end; for a RelativeTimestampRange the bound
            // is cast to Timestamp.
            if (op.getName().equals("greater") || op.getName().equals("greaterOrEqual")) {
                if (dateRange instanceof RelativeTimestampRange) {
                    return evaluator.getTimestamp((Timestamp) dateRange.getStart());
                } else {
                    return evaluator.getDate(dateRange.getStart());
                }
            } else if (op.getName().equals("less") || op.getName().equals("lessOrEqual")) {
                if (dateRange instanceof RelativeTimestampRange) {
                    return evaluator.getTimestamp((Timestamp) dateRange.getEnd());
                } else {
                    return evaluator.getDate(dateRange.getEnd());
                }
            }
        } 
        // Other operators, and values that are not relative ranges, including absolute DateRange
        // values, get the same expression as createParameterExpression.
        return createParameterExpression(evaluator, value);
    }
        
    @Override
    public boolean supportsParameterValue(ExpressionEvaluator evaluator, Object value) {
        if (value instanceof DateRange) {
            return true;
        } else {
            return super.supportsParameterValue(evaluator, value);
        }
    }
}
