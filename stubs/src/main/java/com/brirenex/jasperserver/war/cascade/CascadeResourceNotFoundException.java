/*
 * Stand-in for com.brirenex.jasperserver.war.cascade.CascadeResourceNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Older package name of the cascade exception; the inputcontrols.cascade one extends it, so code that catches
 * this name also catches what the inputcontrols.cascade services throw.
 */
package com.brirenex.jasperserver.war.cascade;

public class CascadeResourceNotFoundException extends Exception {

    private final String resourceUri;
    private final String resourceType;

    public CascadeResourceNotFoundException(String resourceUri, String resourceType) {
        super("Resource not found URI: " + resourceUri + " Type: " + resourceType);
        this.resourceUri = resourceUri;
        this.resourceType = resourceType;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getResourceType() {
        return resourceType;
    }
}
