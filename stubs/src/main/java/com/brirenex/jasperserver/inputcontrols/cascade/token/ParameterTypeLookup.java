/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.token.ParameterTypeLookup,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.token;

import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;

public interface ParameterTypeLookup {

    Map<String, Class<?>> getParameterTypes(ExecutionContext context, ResourceReference reference, Set<String> parameterNames)
            throws CascadeResourceNotFoundException;
}
