/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientReference,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

/**
 * A reference to a repository resource by URI.
 */
public class ClientReference implements ClientReferenceableFile, ClientReferenceableDataSource {
    private String uri;

    public ClientReference() {
    }

    public ClientReference(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    public ClientReference setUri(String uri) {
        this.uri = uri;
        return this;
    }
}
