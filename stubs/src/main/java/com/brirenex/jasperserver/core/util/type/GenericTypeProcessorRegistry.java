/*
 * Stand-in for com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util.type;

public interface GenericTypeProcessorRegistry {

    <T> T getTypeProcessor(Class<?> typeClass, Class<T> processorClass);

    <T> T getTypeProcessor(Class<?> typeClass, Class<T> processorClass, boolean exceptionIfNotConfigured);
}
