/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceMoveEvent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

public class ResourceMoveEvent {

    private final Class resourceType;
    private final String oldResourceURI;
    private final String newResourceURI;
    private final String oldBaseURI;
    private final String newBaseURI;

    public ResourceMoveEvent(Class resourceType, String oldResourceURI, String newResourceURI, String oldBaseURI, String newBaseURI) {
        this.resourceType = resourceType;
        this.oldResourceURI = oldResourceURI;
        this.newResourceURI = newResourceURI;
        this.oldBaseURI = oldBaseURI;
        this.newBaseURI = newBaseURI;
    }

    public Class getResourceType() {
        return resourceType;
    }

    public String getOldResourceURI() {
        return oldResourceURI;
    }

    public String getNewResourceURI() {
        return newResourceURI;
    }

    public String getOldBaseURI() {
        return oldBaseURI;
    }

    public String getNewBaseURI() {
        return newBaseURI;
    }
}
