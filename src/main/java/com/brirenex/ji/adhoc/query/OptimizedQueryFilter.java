/*
 * Declares how filters are split into those sent down to the data source and those applied in
 * memory, plus one expression covering all filters.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.List;

public interface OptimizedQueryFilter {


    List<Expression> getPushDownFilters(AdhocDataStrategy dataStrategy, boolean doReset) throws Exception;

    List<Expression> getInMemoryFilters(AdhocDataStrategy dataStrategy, boolean doReset) throws Exception;

    Expression getAllFiltersExpression();

}
