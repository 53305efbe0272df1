/*
 * Aggregate transformer whose createAggregate registers each aggregated expression with the base
 * query instead of aggregating it in memory.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

public class FullPushdownExpressionTransformer extends HybridAggregateTransformer {
	public FullPushdownExpressionTransformer(
			CommonDomainDataStrategy commonDomainDataStrategy,
			GenericDataSet baseQueryDS,
			AggregateInfo aggInfo){
		super(commonDomainDataStrategy, baseQueryDS, aggInfo);
	}
	
	@Override
	public Operator createAggregate(Expression expr) {
		// Registers the expression as a base query aggregate field using this column's function.
		// It then returns a lookupValue operator over that field's variable and the data
		// strategy's discriminator column variable.
		String aggField = createBaseQueryAggregateField(expr, getAggregateFunction());
		Variable aggVar = getExpressionEvaluator().getVariable(aggField);
		Variable discriminatorVar = getExpressionEvaluator().getVariable(getDataStrategy().getDiscriminatorColumnName());
		return getExpressionEvaluator().getOperator("lookupValue", new Expression[]{aggVar, discriminatorVar});		
	}
	
}
