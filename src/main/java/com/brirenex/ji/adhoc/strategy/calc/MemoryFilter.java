/*
 * Keeps the entire filter on the in-memory side. On init it adds the filter's fields, stores the
 * domain-expanded original filter as the memory filter, and marks the data strategy as needing
 * in-memory filtering.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

public class MemoryFilter extends BaseFilter {

    public MemoryFilter(CommonDomainDataStrategy dataStrategy,
                        ExpressionEvaluator evaluator,
                        GenericDataSet baseQueryDS,
                        Expression filter,
                        CompiledDomainQuery cq) {
        super(dataStrategy, evaluator, baseQueryDS, filter, cq);
    }

    @Override
    public void init() {
        addFilterFields();
        // The original filter is expanded through the strategy before it is stored, so the memory
        // dataset receives domain fields in their expanded form.
        Expression filter = getDataStrategy().expandExpression(getOriginalFilter());
        setMemoryFilter(filter);
        // The flag is set on the data strategy, not on this calculation.
        getDataStrategy().setFilterInMemoryRequired(true);
    }
}
