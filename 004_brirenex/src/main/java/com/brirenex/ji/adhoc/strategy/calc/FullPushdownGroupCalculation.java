/*
 * GroupCalculation subtype with no behaviour of its own. Its constructor forwards name, field,
 * sort direction, orientation, group-by expression and member limit unchanged, so it differs from
 * GroupCalculation only by its type.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

public class FullPushdownGroupCalculation extends GroupCalculation {
	public FullPushdownGroupCalculation(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator evaluator, GenericDataSet baseQueryDS, String name, String fieldName, boolean ascending, GroupDefinition.GroupOrientation orientation, String groupByExpression, int maxMembers) {
		super(dataStrategy, evaluator, baseQueryDS, name, fieldName, ascending, orientation, groupByExpression, maxMembers);
	}
}
