/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.token.FilterCore,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Finds the parameters of a plain report query: $P{name}, $P!{name} and the last argument of $X{...}.
 * No built-in parameter providers are registered in this stand-in.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.token;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterCore {

    private static final Pattern PARAMETER = Pattern.compile("\\$P!?\\{\\s*([^}\\s]+)\\s*\\}|\\$X\\{[^}]*,\\s*([^,}\\s]+)\\s*\\}");

    public boolean hasParameters(String queryString, Map providedParameters) {
        return !getParameterNames(queryString, providedParameters).isEmpty();
    }

    public Set<String> getParameterNames(String queryString, Map<String, Object> providedParameters) {
        Set<String> names = new LinkedHashSet<String>();
        if (queryString != null) {
            Matcher m = PARAMETER.matcher(queryString);
            while (m.find()) {
                names.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
        }
        return names;
    }

    /**
     * Returns null when a parameter of the query has no value.
     */
    public Map<String, Object> resolveParameters(String queryString, Map<String, Object> providedParameters) {
        Map<String, Object> resolved = new LinkedHashMap<String, Object>();
        Set<String> missing = new LinkedHashSet<String>();
        for (String name : getParameterNames(queryString, providedParameters)) {
            Object value = providedParameters == null ? null : providedParameters.get(name);
            if (value == null) {
                missing.add(name);
            } else {
                resolved.put(name, value);
            }
        }
        if (!missing.isEmpty()) {
            Map<String, Object> builtIn = resolveBuiltInParameters(missing);
            if (builtIn == null) {
                return null;
            }
            resolved.putAll(builtIn);
        }
        return resolved;
    }

    /**
     * Returns null when one of the names is not a built-in parameter this resolver can supply.
     */
    protected Map<String, Object> resolveBuiltInParameters(Set<String> parameterNames) {
        return parameterNames.isEmpty() ? new LinkedHashMap<String, Object>() : null;
    }
}
