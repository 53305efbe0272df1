/*
 * Rewrites an average so that the base query returns a sum and a count of the expression for each
 * group. The in-memory step then rolls both up with Sum and combines them through the
 * divideForAverage operator.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

/**
 * Transforms AVERAGE(expr) to Sum and Count aggregate fields in the query and
 * divideForAverage(SUM(expr_Sum), SUM(expr_Count)) in memory
 */
public class AverageExpressionTransformer extends HybridAggregateTransformer {
    public AverageExpressionTransformer(CommonDomainDataStrategy commonDomainDataStrategy, GenericDataSet baseQueryDS, AggregateInfo aggInfo, CompiledDomainQuery cq) {
        super(commonDomainDataStrategy, baseQueryDS, aggInfo, cq);
    }

    /**
     * Partial averages cannot be rolled up, so both totals are kept. For example, base rows with
     * sums 10 and 20 and counts 2 and 3 give 30 / 5 = 6, not the mean of 5 and 6.67.
     */
    public Operator createAggregate(Expression expr) {
        ExpressionEvaluator eval = getExpressionEvaluator();
        String sumField = createBaseQueryAggregateField(expr, AggregateCreator.Function.Sum.toString());
        String countField = createBaseQueryAggregateField(expr, AggregateCreator.Function.Count.toString());
        Operator sumRollup = eval.getOperator(AggregateCreator.Function.Sum.toString(), new Expression[] {eval.getVariable(sumField)});
        // The count field is rolled up with Sum rather than Count because each base row already
        // holds a partial count.
        Operator countRollup = eval.getOperator(AggregateCreator.Function.Sum.toString(), new Expression[] {eval.getVariable(countField)});
        return eval.getOperator("divideForAverage", new Expression[] {sumRollup, countRollup});
    }
}
