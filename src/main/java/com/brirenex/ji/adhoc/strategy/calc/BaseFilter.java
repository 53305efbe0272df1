/*
 * Filter calculation that keeps the filter expression it was given and can register every field
 * that expression references as an in-memory field. It passes a null name, field name and type to
 * its parent.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

public class BaseFilter extends HybridCalculation {
	private Expression originalFilter;
	
	public BaseFilter(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator evaluator, GenericDataSet baseQueryDS,
			Expression filter, CompiledDomainQuery cq) {
		super(dataStrategy, evaluator, baseQueryDS, null, null, null, cq);

		this.setOriginalFilter(filter);
	}
	
	protected void addFilterFields() {
		// References that match no adhoc field are skipped. Each match becomes a memory field
		// under the field's own name and type.
		for (String ref : ExpressionEvaluator.getReferences(getOriginalFilter())) {
			Field field = getDataStrategy().getAdhocData().findField(ref);
			if (field != null) {
				Expression fieldExpression = null;
				// Plain fields keep a null expression, while calculated fields get a null literal
				// in place of their formula.
				if (field.getExpression() != null) {
					fieldExpression = getExpressionEvaluator().getLiteral(null); //add a placeholder to bypass the inner calculated field in complex calculated fields				
				}
				addMemoryField(field.getName(), field.getType(), fieldExpression);
			}
		}
		
	}

	public void setOriginalFilter(Expression originalFilter) {
		this.originalFilter = originalFilter;
	}

	public Expression getOriginalFilter() {
		return originalFilter;
	}

}
