/*
 * A resource access grant that carries a filter expression as text, gives it in parsed form
 * through an evaluator, and holds two flags.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

public interface ResourceAccessGrant extends AccessGrant
{
	public String getFilterExpression();
	public Expression getParsedExpression(ExpressionEvaluator evaluator);
	public boolean isOrMultipleExpressions();	
	public boolean isForceJoin();	
}
