/*
 * Contract for replacing a strategy with one suited to a compiled query.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.ji.adhoc.query.CompiledQuery;

public interface DataStrategyWrapper {
	public AdhocDataStrategy wrap(CompiledQuery cq, AdhocDataStrategy dataStrategy) throws Exception;
}
