/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.PermissionUriProtocol,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public enum PermissionUriProtocol {

    RESOURCE("repo:"),
    ATTRIBUTE("attr:");

    private final String protocolPrefix;

    PermissionUriProtocol(String protocolPrefix) {
        this.protocolPrefix = protocolPrefix;
    }

    public String getProtocolPrefix() {
        return protocolPrefix;
    }

    public String addPrefix(String uri) {
        return uri == null || uri.startsWith(protocolPrefix) ? uri : protocolPrefix + uri;
    }

    public static PermissionUriProtocol getProtocol(String uri) {
        for (PermissionUriProtocol protocol : values()) {
            if (uri != null && uri.startsWith(protocol.protocolPrefix)) {
                return protocol;
            }
        }
        return RESOURCE;
    }

    public static String removePrefix(String uri) {
        for (PermissionUriProtocol protocol : values()) {
            if (uri != null && uri.startsWith(protocol.protocolPrefix)) {
                return uri.substring(protocol.protocolPrefix.length());
            }
        }
        return uri;
    }
}
