/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.impl.InternalURIDefinition,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

public class InternalURIDefinition {

    private final String path;
    private final String protocol;

    public InternalURIDefinition(String path, String protocol) {
        this.path = path;
        this.protocol = protocol;
    }

    public String getPath() {
        return path;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getURI() {
        return protocol == null ? path : protocol + ":" + path;
    }
}
