/*
 * Stand-in for com.brirenex.jasperserver.core.util.type.MultipleTypeProcessor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util.type;

import java.util.List;

public interface MultipleTypeProcessor {

    List<Class<?>> getProcessableTypes(Class<?> processorClass);
}
