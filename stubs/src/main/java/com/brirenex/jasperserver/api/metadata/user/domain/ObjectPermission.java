/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

public interface ObjectPermission {

    String getURI();

    void setURI(String URI);

    Object getPermissionRecipient();

    void setPermissionRecipient(Object permissionRecipient);

    int getPermissionMask();

    void setPermissionMask(int permissionMask);
}
