/*
 * Stand-in for the host server's resolver of input control parameters in queries (com.brirenex.jasperserver), bean
 * filterResolver: the parameters a query or expression names ($P{name}, $P!{name}, the last argument of $X{...}), and
 * the cascade order of parameters (each one after the parameters it depends on). With a queryFilter set, the
 * parameters of each query are found and resolved by it (the program's DomainFilterResolver: domain queries itself,
 * other queries as above).
 */
package com.brirenex.jasperserver.war.cascade.token;

import com.brirenex.jasperserver.inputcontrols.cascade.token.FilterCore;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UnjoinedFilterResolver extends FilterCore implements FilterResolver {

    private FilterCore queryFilter;

    public void setQueryFilter(FilterCore queryFilter) {
        this.queryFilter = queryFilter;
    }

    @Override
    public boolean hasParameters(String queryString, Map providedParameters) {
        return queryFilter != null ? queryFilter.hasParameters(queryString, providedParameters)
                : super.hasParameters(queryString, providedParameters);
    }

    @Override
    public Set<String> getParameterNames(String queryString, Map<String, Object> providedParameters) {
        return queryFilter != null ? queryFilter.getParameterNames(queryString, providedParameters)
                : super.getParameterNames(queryString, providedParameters);
    }

    @Override
    public Map<String, Object> resolveParameters(String queryString, Map<String, Object> providedParameters) {
        return queryFilter != null ? queryFilter.resolveParameters(queryString, providedParameters)
                : super.resolveParameters(queryString, providedParameters);
    }

    public LinkedHashSet<String> resolveCascadingOrder(Map<String, Set<String>> masterDependencies) {
        LinkedHashSet<String> ordered = new LinkedHashSet<String>();
        for (String name : masterDependencies.keySet()) {
            addAfterMasters(name, masterDependencies, ordered, new LinkedHashSet<String>());
        }
        return ordered;
    }

    private void addAfterMasters(String name, Map<String, Set<String>> masterDependencies, Set<String> ordered, Set<String> path) {
        if (ordered.contains(name)) {
            return;
        }
        if (!path.add(name)) {
            throw new IllegalStateException("Cyclic dependency between input controls: " + path);
        }
        Set<String> masters = masterDependencies.get(name);
        if (masters != null) {
            for (String master : masters) {
                addAfterMasters(master, masterDependencies, ordered, path);
            }
        }
        path.remove(name);
        ordered.add(name);
    }
}
