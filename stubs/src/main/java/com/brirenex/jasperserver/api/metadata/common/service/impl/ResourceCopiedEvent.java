/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceCopiedEvent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

public class ResourceCopiedEvent {

    private final String sourceURI;
    private final String destinationURI;

    public ResourceCopiedEvent(String sourceURI, String destinationURI) {
        this.sourceURI = sourceURI;
        this.destinationURI = destinationURI;
    }

    public String getSourceURI() {
        return sourceURI;
    }

    public String getDestinationURI() {
        return destinationURI;
    }
}
