/*
 * Contract for building a default filter expression for ad hoc metadata and a strategy. One form
 * is keyed by a preferred strategy name plus a parameter map, the other by a name and type.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;

import java.util.Map;

public interface FilterConstructor {
	public Expression getDefaultFilterExpression(String preferredDataStrategy, AdhocMetadata adhocData, AdhocDataStrategy dataStrategy, Map<String, Object> parameters) throws Exception;
	public Expression getDefaultFilterExpression(String name, String type, AdhocMetadata adhocData, AdhocDataStrategy dataStrategy) throws Exception;
}
