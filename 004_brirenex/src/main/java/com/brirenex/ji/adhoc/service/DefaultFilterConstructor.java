/*
 * Builds the initial filter expression for one field. A subclass may return a filter string from
 * getDefaultFilter, and that string is parsed and used. Otherwise the field's type decides.
 * Strings get "isAnyValue" or a template-based filter, depending on the distinct count the
 * strategy reports. Numeric and time fields get an "in" range from the lowest to the highest
 * value. Date and timestamp fields get "betweenDates". Every other type gets "isAnyValue".
 * Configure maxStringValues and filterTemplate before any string field is processed.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class DefaultFilterConstructor {
    /**
     * This is the variable name inside filterTemplate that gets replaced with the field's own
     * variable.
     */
    public static final String FIELD_PLACEHOLDER = "_field_";
    /**
     * This is the highest distinct count for which a string field still gets isAnyValue. If it is
     * never set it stays 0, so only a string field with zero distinct values gets isAnyValue.
     */
    private int maxStringValues;
    private String filterTemplate;

    /**
     * This is the subclass hook. Returning null leaves the choice to the type-based rules below.
     */
    protected String getDefaultFilter(Field field, ExpressionEvaluator eval, AdhocDataStrategy strategy) {
        return null;
    }
    
    @SuppressWarnings("unchecked")
    public Expression getDefaultFilterExpression(Field field, ExpressionEvaluator eval, AdhocDataStrategy strategy) {
        String filterString = getDefaultFilter(field, eval, strategy);
        if (filterString != null){
            try {
                return eval.parseExpression(filterString);
            } catch (DomELParsingException e) {
                // A bad override string fails immediately, and the message names both the string
                // and the field.
                throw new RuntimeException("error parsing default filter '" + filterString + "' for field '" + field.getName() + "'", e);
            }
        }
        Variable fieldVar = eval.getVariable(field.getName());
        // It is built up front because both the string branch and the final fallback can return
        // it.
        Expression isAnyValueFilter = eval.getOperator("isAnyValue", new Expression[]{fieldVar});
        if (field.getType().equals("java.lang.String")) {
            try {
                // The DistinctCount summary is read from index 0 as a Long. For example, with
                // maxStringValues 100, a field with 40 distinct values gets isAnyValue, and a
                // field with 250 gets the template bound to the field.
                long cardinality = (Long)strategy.getSummaries(field.getName(), AggregateCreator.Function.DistinctCount).get(0);
                if (cardinality <= maxStringValues){
                    return isAnyValueFilter;
                } else {
                    Expression templateExpr = eval.parseExpression(filterTemplate);
                    return eval.replaceVariable(templateExpr, FIELD_PLACEHOLDER, fieldVar);
                }
            } catch (Exception e) {
                // Any failure here, including a template that fails to parse or a failed cast, is
                // rethrown unchecked with the field name attached.
                throw new RuntimeException("error getting field values for " + field.getName(), e);
            }
        } else if (TypeUtil.isNumeric(field.getType()) || TypeUtil.isDateType(field.getType()) ||
                TypeUtil.isTimeType(field.getType())||TypeUtil.isTimestampType(field.getType())){
            try {
                // Lowest is expected at index 0 and Highest at index 1. Both are read below as the
                // range bounds.
                List<Object> values = strategy.getSummaries(field.getName(), AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest);
                // With no summary values, two identical placeholders are added: 0 for numeric
                // fields, or the current instant as the matching SQL date, time or timestamp. The
                // range then starts and ends at the same value.
                if (values.size() == 0){
                    long time = new Date().getTime();
                    for (int i = 0; i < 2; i++){
                        if (TypeUtil.isNumeric(field.getType())){
                            values.add(0);
                        } else if (TypeUtil.isDateType(field.getType())){
                            values.add(new java.sql.Date(time));
                        } else if (TypeUtil.isTimeType(field.getType())){
                            values.add(new Time(time));
                        } else if (TypeUtil.isTimestampType(field.getType())){
                            values.add(new Timestamp(time));
                        }
                    }
                }
                Expression startExpr = eval.getLiteral(values.get(0));
                Expression endExpr = eval.getLiteral(values.get(1));
                // Time and numeric fields use the "in" operator over a Range. Dates and timestamps
                // take the betweenDates branch.
                if (TypeUtil.isTimeType(field.getType())|| TypeUtil.isNumeric(field.getType())){
                    Range valueRange = eval.getExpressionFactory().getRange(startExpr, endExpr);
                    // default filter for time and numeric types is a filter like:
                    // fieldName in (min,max) 
                    Expression inRange = eval.getOperator("in", new Expression[]{fieldVar, valueRange});
                    return inRange;
                } else {
                    // Operands must be added in this order: the field, then the start, then the
                    // end. Each bound whose literal is NULL is replaced with the current time.
                    Operator  betweenOperator = eval.getOperator("betweenDates", new Expression[0]);
                    betweenOperator.addOperand(fieldVar);
                    betweenOperator.addOperand(getDefaultLiteralIfNull(eval, field, startExpr));
                    betweenOperator.addOperand(getDefaultLiteralIfNull(eval, field, endExpr));
                    return betweenOperator;
                }
            } catch (Exception e) {
                throw new RuntimeException("error getting field values for " + field.getName(), e);
            }
        } else {
            return isAnyValueFilter;
        }
    }

    /**
     * Returns expr unchanged unless its object type is NULL. In that case it returns the current
     * instant, as a Timestamp for timestamp fields and as a java.util.Date otherwise.
     */
    private Expression getDefaultLiteralIfNull(ExpressionEvaluator eval, Field field, Expression expr) {
        if (!ObjectType.NULL.equals(expr.getObjectType())){
            return expr;
        }
        
        Date now = new java.util.Date();
        return eval.getLiteral(TypeUtil.isTimestampType(field.getType()) ? new Timestamp(now.getTime()) :now);
    }

    /**
     * Resolves the subfilter's expression through the strategy's evaluator and tests whether its
     * top level is an isAnyValue operator. Exceptions from getExpression propagate to the caller.
     */
    @SuppressWarnings("unchecked")
    public void fixOldDefaultFilters(SubFilter subfilter, AdhocDataStrategy strategy) throws Exception {
        ExpressionEvaluator eval = strategy.getExpressionEvaluator();
        Expression filter = subfilter.getExpression(eval);
        if (filter instanceof Operator && ((Operator)filter).getName().equals("isAnyValue")){
        }
    }

    public void setMaxStringValues(int maxStringValues) {
        this.maxStringValues = maxStringValues;
    }

    public int getMaxStringValues() {
        return maxStringValues;
    }

    public String getFilterTemplate() {
        return filterTemplate;
    }

    /**
     * The template is parsed again for each string field above maxStringValues. Its _field_
     * variable is replaced with that field's variable.
     */
    public void setFilterTemplate(String filterTemplate) {
        this.filterTemplate = filterTemplate;
    }
}
