package com.brirenex.commons.dataset.expr;

/**
 * Builds aggregates of fields; Function names the summary functions a field may use.
 */
public interface AggregateCreator {

    /**
     * The aggregate standing for expr: expr is either not aggregated yet or an aggregate function
     * node whose arguments may need aggregating.
     */
    Expression createAggregate(Expression expr);

    /**
     * The aggregate standing for a constant expression.
     */
    Expression createConstantAggregate(Expression expr);

    enum Function {
        None, Sum, Average, Count, CountAll, CountDistinct, DistinctCount, Highest, Lowest, Custom, AggregateFormula
    }
}
