/*
 * Stand-in for com.brirenex.jasperserver.ws.authority.WSObjectPermission,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * A permission as the SOAP permission service sends it: the repository URI, the recipient (a WSRole or a WSUser)
 * and the mask.
 */
package com.brirenex.jasperserver.ws.authority;

import java.io.Serializable;

public class WSObjectPermission implements Serializable {

    private String uri;

    private Object permissionRecipient;

    private int permissionMask;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Object getPermissionRecipient() {
        return permissionRecipient;
    }

    public void setPermissionRecipient(Object permissionRecipient) {
        this.permissionRecipient = permissionRecipient;
    }

    public int getPermissionMask() {
        return permissionMask;
    }

    public void setPermissionMask(int permissionMask) {
        this.permissionMask = permissionMask;
    }
}
