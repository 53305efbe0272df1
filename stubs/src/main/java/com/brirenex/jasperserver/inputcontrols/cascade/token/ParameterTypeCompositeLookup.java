/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.token.ParameterTypeCompositeLookup,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Keeps the lookups registered per resource type.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterTypeCompositeLookup {

    private final Map<String, ParameterTypeLookup> lookups = new ConcurrentHashMap<String, ParameterTypeLookup>();

    public void registerLookup(String resourceType, ParameterTypeLookup lookup) {
        lookups.put(resourceType, lookup);
    }
}
