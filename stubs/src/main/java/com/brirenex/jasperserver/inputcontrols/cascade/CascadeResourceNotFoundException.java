/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

public class CascadeResourceNotFoundException extends com.brirenex.jasperserver.war.cascade.CascadeResourceNotFoundException {

    public CascadeResourceNotFoundException(String resourceUri, String resourceType) {
        super(resourceUri, resourceType);
    }
}
