/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;

import java.io.Serializable;

public class ObjectPermissionImpl implements ObjectPermission, Serializable {

    private String URI;
    private Object permissionRecipient;
    private int permissionMask;

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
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
