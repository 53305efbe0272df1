/*
 * Hands out ExpressionBuilder instances, built either on an evaluator derived from the configured
 * one or on an evaluator the caller passes in.
 */
package com.brirenex.commons.semantic.rule.expression;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionBuilderFactory {

	private ExpressionEvaluator expressionEvaluator;
	protected final Log log = LogFactory.getLog(getClass());


	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public ExpressionBuilder createExpressionBuilder(){
        // Each builder gets its own evaluator from getDerivedEvaluator. setExpressionEvaluator
        // must be called first, or this line throws NullPointerException.
        return new ExpressionBuilder(expressionEvaluator.getDerivedEvaluator());
	}
	
	public ExpressionBuilder createExpressionBuilder(ExpressionEvaluator expressionEvaluator){
        return new ExpressionBuilder(expressionEvaluator);
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}
}
