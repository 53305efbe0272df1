package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

/**
 * Transforms COUNT(expr) to SUM(expr_Count)
 */
public class CountExpressionTransformer extends HybridAggregateTransformer {
    public CountExpressionTransformer(CommonDomainDataStrategy commonDomainDataStrategy, DataSetExpressionEvaluator evaluator, AggregateInfo aggInfo) {
        super(commonDomainDataStrategy, evaluator, aggInfo);
    }

    /**
     * The base query counts per group and memory adds those counts up. Partial counts 3 and 5 give
     * 8, whereas counting them would give 2.
     */
    public Operator createAggregate(Expression expr) {
        String aggField = createBaseQueryAggregateField(expr, getType(), AggregateCreator.Function.Count.name());
        Variable aggVar = getExpressionEvaluator().getVariable(aggField);
        return getExpressionEvaluator().getOperator(AggregateCreator.Function.Sum.name(), new Expression[] {aggVar});
    }
}
