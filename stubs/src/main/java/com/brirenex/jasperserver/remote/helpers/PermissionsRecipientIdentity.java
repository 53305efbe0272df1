/*
 * Stand-in for com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentity,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.helpers;

public class PermissionsRecipientIdentity {

    private Class<?> recipientClass;
    private String id;

    public PermissionsRecipientIdentity(Class<?> recipientClass, String id) {
        this.recipientClass = recipientClass;
        this.id = id;
    }

    public Class<?> getRecipientClass() {
        return recipientClass;
    }

    public String getId() {
        return id;
    }
}
