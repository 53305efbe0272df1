/*
 * Stand-in for com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentityResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.helpers;

import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.Map;

public class PermissionsRecipientIdentityResolver {

    protected Map<String, Class<?>> map;

    public PermissionsRecipientIdentity toIdentity(String uri) throws IllegalParameterValueException {
        String[] protocolAndPath = uri == null ? new String[0] : uri.split(":", 2);
        if (protocolAndPath.length != 2 || !protocolAndPath[1].startsWith("/")) {
            throw new IllegalParameterValueException("recipientUri", String.valueOf(uri));
        }
        Class<?> recipientClass = map == null ? null : map.get(protocolAndPath[0]);
        if (recipientClass == null) {
            throw new IllegalParameterValueException("type", protocolAndPath[0]);
        }
        return new PermissionsRecipientIdentity(recipientClass, protocolAndPath[1].substring(1));
    }

    public void setMap(Map<String, Class<?>> map) {
        this.map = map;
    }
}
