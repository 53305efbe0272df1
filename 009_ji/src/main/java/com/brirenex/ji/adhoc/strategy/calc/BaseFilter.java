package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

/**
 * A calculation that carries only a filter expression. The name, field name and type passed to the
 * parent are all null.
 */
public class BaseFilter extends HybridCalculation {
	private Expression originalFilter;
	
	public BaseFilter(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator evaluator, GenericDataSet baseQueryDS,
			Expression filter, CompiledDomainQuery cq) {
		super(dataStrategy, evaluator, baseQueryDS, null, null, null, cq);

		this.setOriginalFilter(filter);
	}
	
	public void setOriginalFilter(Expression originalFilter) {
		this.originalFilter = originalFilter;
	}

	public Expression getOriginalFilter() {
		return originalFilter;
	}

}
