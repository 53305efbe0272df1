/*
 * Splits a filter expression into separately applicable sub-filters and builds an unwrapped text
 * form of it. The constructor walks the tree once. During the walk, logical records top-level
 * conjuncts and whether any or appears, while function maps the text of each AppFilter or filter
 * call to the text of its inner expression. After the walk, those text pairs are substituted into
 * the whole expression's text, and getExpression reparses the result.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc_engine.query.AppFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexFilterExpressionWalker extends ExpressionWalker {
    private Expression expr;
    private ArrayList<Expression> subFilters;

    private boolean modeGenerateExpression = false;
    private String unwrappedExpression;
    private boolean isAllAnd = true;
    
    public ComplexFilterExpressionWalker(Expression expr) {
        this.expr = expr;
        subFilters = new ArrayList<Expression>();
        walk(this.expr);
        this.unwrappedExpression = this.expr.toString();
        // Longest keys go first, so an outer wrapper's text is replaced while it still contains
        // its inner wrapper's text unchanged.
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        for (String key : keys){
            // Plain substring replacement, longest keys first so outer wrappers go before inner ones.
            this.unwrappedExpression = unwrappedExpression.replace(key, map.get(key));
        }
    }
    
    
    /**
     * Initialized before the constructor body runs, so it is ready when walk fills it.
     */
    private Map<String, String> map = new HashMap<String, String>();
    
    public List<Expression> getSubFilterList(){
        List<Expression> retVal = new ArrayList<Expression>();

        // When only and operators appear, this returns the live collected list; otherwise, or when
        // nothing was collected, it returns a single-element list holding the whole expression.
        if( isAllAnd && subFilters.size() > 0) {
            retVal = this.subFilters;
        }
        else {
            retVal.add(this.expr);
        }
            
        return retVal;
    }
    
    public Expression getExpression(ExpressionEvaluator eval) throws DomELParsingException {
        return eval.parseExpression(unwrappedExpression);
    }
    
    private boolean isAnd(LogicalOperator op){
        return op.getName().equals("and");
    }

    private boolean isOr(LogicalOperator op){
        return op.getName().equals("or");
    }
    
    @Override
    protected void logical(LogicalOperator expr) {
        // Any or operator anywhere in the tree clears isAllAnd for good.
        if( expr.getExpressionType()==Expression.ExpressionType.LOGICAL && isOr( expr) ) 
            isAllAnd = false;
        
        // Operators other than and/or, and negated ones, are kept whole as one sub-filter and are
        // not descended into.
        if ( (!isAnd(expr) && !isOr(expr)) || expr.isNot()) {
            this.subFilters.add(expr);
        }
        else {
            for( Expression op : expr.getOperands() ){
                // Nested and/or operands are not added themselves; walking them adds their own
                // operands.
                if( op.getExpressionType()== Expression.ExpressionType.LOGICAL ){
                    LogicalOperator logOp = (LogicalOperator)op;
                    if (! isAnd(logOp) && !isOr(logOp) ){
                        subFilters.add(op);
                    }
                }
                else
                    subFilters.add(op);
                
                walk(op);
            }
        }
    }

    @Override
    protected void function(Operator expr) {
        if (expr instanceof AppFilter) {
            this.map.put(expr.toString(), ((AppFilter) expr).getExpression().toString());
        }
        // "filter" functions are unwrapped to their third operand
        else if (expr instanceof GenericFunction){
            GenericFunction gf = (GenericFunction)expr;
            if (gf.getName().equals("filter")){
                // Operand index 2 is the third argument of the filter call.
                this.map.put(expr.toString(), expr.getOperand(2).toString());
            }
        }

        super.function(expr);
    }


    public boolean isAllAnd() {
        return isAllAnd;
    }
}
