/*
 * Stand-in for the host server's resolver of input control parameters in queries (com.brirenex.jasperserver), bean
 * filterResolver. Not written here: every call refuses.
 */
package com.brirenex.jasperserver.war.cascade.token;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UnjoinedFilterResolver implements FilterResolver {

    public Set<String> getParameterNames(String queryString, Map<String, Object> providedParameters) {
        throw new UnsupportedOperationException("FilterResolver.getParameterNames");
    }

    public LinkedHashSet<String> resolveCascadingOrder(Map<String, Set<String>> masterDependencies) {
        throw new UnsupportedOperationException("FilterResolver.resolveCascadingOrder");
    }
}
