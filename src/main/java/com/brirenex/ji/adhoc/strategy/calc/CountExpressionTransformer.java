/*
 * Rewrites a count so that the base query computes a count for each group. The in-memory step then
 * adds those partial counts with a Sum operator over the returned field.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

/**
 * Transforms COUNT(expr) to SUM(expr_Count)
 */
public class CountExpressionTransformer extends HybridAggregateTransformer {
    public CountExpressionTransformer(CommonDomainDataStrategy commonDomainDataStrategy, GenericDataSet baseQueryDS, AggregateInfo aggInfo, CompiledDomainQuery cq) {
        super(commonDomainDataStrategy, baseQueryDS, aggInfo, cq);
    }

    /**
     * Summing is needed because each base row carries a count. Base rows with counts 3 and 2 give
     * 5, while counting the rows would give 2.
     */
    public Operator createAggregate(Expression expr) {
        String aggField = createBaseQueryAggregateField(expr, AggregateCreator.Function.Count.name());
        Variable aggVar = getExpressionEvaluator().getVariable(aggField);
        return getExpressionEvaluator().getOperator(AggregateCreator.Function.Sum.name(), new Expression[] {aggVar});
    }
}
