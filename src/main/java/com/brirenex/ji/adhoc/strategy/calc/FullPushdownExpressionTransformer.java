/*
 * A column calculation fixed to AGGREGATE mode. Its createExpression sends the entire expression
 * to the base query as a single base expression and reads the result back through lookupValue over
 * the discriminator column. Unlike the parent version, it ignores tryPushdown, skips the ratio
 * transform and sets no Java types.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.TwoLevelExpression;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

public class FullPushdownExpressionTransformer extends ColumnCalculation {

	public FullPushdownExpressionTransformer(
			CommonDomainDataStrategy commonDomainDataStrategy,
			GenericDataSet baseQueryDS, AggregateInfo aggInfo, CompiledDomainQuery cq) {
		super(commonDomainDataStrategy, baseQueryDS, aggInfo, Pushdown.AGGREGATE, cq);
	}

	public TwoLevelExpression createExpression(Expression expression,
			Pushdown tryPushdown) {

		// the whole expression becomes the pushdown 'base expression'

		ExpressionEvaluator eval = getExpressionEvaluator();
		// Calculated fields are expanded before domain ids are translated, so ids introduced by
		// the expansion are translated too.
		expression = new CalculatedFieldTransformer(eval, this).get(expression);
		
		expression = translateDomainIds(expression);
		
		TwoLevelExpression twoLevelExpr = new TwoLevelExpression(expression);
		// addBaseExpression returns the name given to the base expression, and that name becomes
		// the variable aggVar.
		Variable aggVar = eval
				.getVariable(twoLevelExpr.addBaseExpression(expression));

		// the top expression looks up the aggregated value by the
		// discriminator column
		Variable discriminatorVar = eval.getVariable(getCompiledQuery()
				.getDiscriminatorColumnName());

		// The top level is only this two-argument lookup; it holds no aggregation of its own.
		twoLevelExpr.setTopExpression(eval.getOperator("lookupValue",
				new Expression[] { aggVar, discriminatorVar }));

		return twoLevelExpr;
	}
}
