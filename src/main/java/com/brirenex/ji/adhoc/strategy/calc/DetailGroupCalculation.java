/*
 * A group calculation for the detail query, which registers its base query expression as a plain
 * field rather than as a group.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

public class DetailGroupCalculation extends GroupCalculation {

	public DetailGroupCalculation(CommonDomainDataStrategy dataStrategy,
			ExpressionEvaluator eval, GenericDataSet baseQueryDS, String name,
			String fieldName, boolean ascending, CompiledDomainQuery cq) {
		super(dataStrategy, eval, baseQueryDS, name, fieldName, ascending, cq);
	}

	/**
	 * the detail query always only creates a field
	 */
	@Override
	protected String initField(Expression baseQueryExpression, String type) {
		// Registers the expression through createBaseQueryField and returns the name that call
		// assigns, with no group call.
		return createBaseQueryField(baseQueryExpression, type);
	}
}
