package com.brirenex.commons.dataset.expr;

/**
 * Builds aggregates of fields; Function names the summary functions a field may use.
 */
public interface AggregateCreator {

    enum Function {
        None, Sum, Average, Count, CountAll, CountDistinct, DistinctCount, Highest, Lowest, Custom, AggregateFormula
    }
}
