/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ServerResourceTypeExtractor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import org.springframework.core.GenericTypeResolver;

public class ServerResourceTypeExtractor {

    private final String serverResourceType;

    public ServerResourceTypeExtractor(Class<?> converterClass) {
        Class<?>[] arguments = GenericTypeResolver.resolveTypeArguments(converterClass, ToServerConverter.class);
        serverResourceType = arguments == null ? null : arguments[1].getName();
    }

    public String getServerResourceType() {
        return serverResourceType;
    }
}
