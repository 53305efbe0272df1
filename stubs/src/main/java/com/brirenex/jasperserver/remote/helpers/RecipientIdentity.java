/*
 * Stand-in for com.brirenex.jasperserver.remote.helpers.RecipientIdentity,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.helpers;

public class RecipientIdentity {

    private Class<?> recipientClass;
    private String id;

    public RecipientIdentity(Class<?> recipientClass, String id) {
        this.recipientClass = recipientClass;
        this.id = id;
    }

    public Class<?> getRecipientClass() {
        return recipientClass;
    }

    public void setRecipientClass(Class<?> recipientClass) {
        this.recipientClass = recipientClass;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
