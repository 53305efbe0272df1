/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.ClientTypeHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;

import java.beans.Introspector;

import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.core.GenericTypeResolver;

public class ClientTypeHelper<T> {

    private final Class<T> clientClass;

    public ClientTypeHelper(Object converter) {
        this(converter.getClass());
    }

    @SuppressWarnings("unchecked")
    public ClientTypeHelper(Class<?> converterClass) {
        Class<?>[] arguments = GenericTypeResolver.resolveTypeArguments(converterClass, ToClientConverter.class);
        clientClass = arguments == null ? null : (Class<T>) arguments[1];
    }

    public String getClientResourceType() {
        return clientClass == null ? null : extractClientType(clientClass);
    }

    public T getNewClientObjectInstance() {
        try {
            return clientClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create client object of " + clientClass, e);
        }
    }

    public static String extractClientType(Class<?> clientClass) {
        XmlRootElement root = clientClass.getAnnotation(XmlRootElement.class);
        if (root != null && !"##default".equals(root.name())) {
            return root.name();
        }
        String name = clientClass.getSimpleName();
        if (name.startsWith("Client") && name.length() > "Client".length()) {
            name = name.substring("Client".length());
        }
        return Introspector.decapitalize(name);
    }
}
