/*
 * Turns one ad hoc data strategy into another, possibly wrapping it.
 */
package com.brirenex.ji.adhoc.strategy;

public interface DataStrategyWrapper {

	AdhocDataStrategy wrap(AdhocDataStrategy dataStrategy) throws Exception;

}
