/*
 * Filter calculation that first registers the fields the filter references, then expands metadata
 * calculated fields and maps domain fields onto the base query data set. The result is installed
 * either as an in-memory filter or as a base query filter.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

public class DomainFilter extends BaseFilter {
	
	//set if we know it is in memory			
	private boolean inMemory;
	
	public DomainFilter(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator evaluator, GenericDataSet baseQueryDS, Expression filter, boolean inMemory) {
		super(dataStrategy, evaluator, baseQueryDS, filter);
		this.inMemory = inMemory;
	}
	
	@Override
	public void init() {
		addFilterFields();
		//expand metadata calculated fields and decide whether the filter must run in memory
		Expression metadataExpr = getDataStrategy().expandMetadataCalculatedFields(getOriginalFilter());
		// The inMemory flag from the constructor can only be switched on here, never off. An
		// in-memory filter also tells the data strategy that in-memory filtering is required.
		if (ExpressionEvaluator.isInMemory(metadataExpr)) {
			inMemory = true;
		}
		Expression translatedExpr = getDataStrategy().new DomainFieldMapper(getBaseQueryDataSet()).get(metadataExpr);
		if (inMemory) {
			setMemoryFilter(translatedExpr);
			getDataStrategy().setFilterInMemoryRequired(true);
		} else {
			setBaseQueryFilter(translatedExpr);
		}
	}

}
