/*
 * Stand-in for com.brirenex.jasperserver.war.cascade.token.FilterResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.cascade.token;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public interface FilterResolver {

    Set<String> getParameterNames(String queryString, Map<String, Object> providedParameters);

    LinkedHashSet<String> resolveCascadingOrder(Map<String, Set<String>> masterDependencies);
}
