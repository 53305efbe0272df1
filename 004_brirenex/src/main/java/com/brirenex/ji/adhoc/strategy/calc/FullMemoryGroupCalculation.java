/*
 * Sort calculation whose isInMemory check answers true for every expression, so any inherited
 * logic that consults it treats the work as in-memory; the constructor passes every argument
 * unchanged to SortCalculation.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

public class FullMemoryGroupCalculation extends SortCalculation {
	public FullMemoryGroupCalculation(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator eval, GenericDataSet baseQueryDS, String name, String fieldName, boolean ascending, int maxMembers) {
		super(dataStrategy, eval, baseQueryDS, name, fieldName, ascending, maxMembers);
	}
	
	/** always return true because this will be done in memory */
	@Override
	protected boolean isInMemory(Expression expr) {
		return true;
	}
}
