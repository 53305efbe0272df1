/*
 * Rewrites a distinct count by adding the expression as a grouping field of the base query. A
 * DistinctCount operator is then applied to that field in memory.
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
 * Transforms DISTINCTCOUNT(expr) to a DistinctCount over a base query group
 */
public class DistinctCountExpressionTransformer extends HybridAggregateTransformer {
    public DistinctCountExpressionTransformer(CommonDomainDataStrategy commonDomainDataStrategy, GenericDataSet baseQueryDS, AggregateInfo aggInfo, CompiledDomainQuery cq) {
        super(commonDomainDataStrategy, baseQueryDS, aggInfo, cq);
    }
    
    /**
     * Partial distinct counts cannot be summed, because one value may appear in several base
     * groups. Counting the distinct group values counts a value once even when it occurs in two
     * base rows.
     */
    public Operator createAggregate(Expression expr) {
        String groupField = createBaseQueryGroup(expr, getType(), true);
        Variable groupVar = getExpressionEvaluator().getVariable(groupField);
        return getExpressionEvaluator().getOperator(AggregateCreator.Function.DistinctCount.name(), new Expression[] {groupVar});
    }
}
