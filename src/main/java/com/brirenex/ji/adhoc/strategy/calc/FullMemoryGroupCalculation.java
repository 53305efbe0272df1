package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

/**
 * a group calculation that is always evaluated in memory, using
 * the field expression with calculated fields expanded
 */

public class FullMemoryGroupCalculation extends GroupCalculation {

	public FullMemoryGroupCalculation(CommonDomainDataStrategy dataStrategy,
			ExpressionEvaluator eval, GenericDataSet baseQueryDS, String name,
			String fieldName, boolean ascending, CompiledDomainQuery cq) {
		super(dataStrategy, eval, baseQueryDS, name, fieldName, ascending, cq);
	}

	/**
	 * Always true, so every expression of this group is treated as in-memory.
	 */
	protected boolean isInMemory(Expression expr) {
		return true;
	}

	/**
	 * use the field name and let the calculated field transformer
	 * expand it
	 */

	protected Expression generateExpression() {
		Variable fieldVar = getExpressionEvaluator().getVariable(
				getFieldName());

		Expression expandedExpr = new CalculatedFieldTransformer(
				getExpressionEvaluator(), this).get(fieldVar);

		// Only a constant expression keeps limit pushdown. Anything depending on row data disables
		// it.
		if (!ExpressionEvaluator.isConstantExpression(expandedExpr))
			setCanPushDownLimit(false);

		return expandedExpr;
	}
}
