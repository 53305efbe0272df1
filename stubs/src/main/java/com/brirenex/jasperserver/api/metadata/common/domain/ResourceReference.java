/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.Serializable;

public class ResourceReference implements Serializable {

    private String referenceURI;
    private Resource localResource;
    private ResourceLookup referenceLookup;

    public ResourceReference() {
    }

    public ResourceReference(String referenceURI) {
        setReference(referenceURI);
    }

    public ResourceReference(Resource localResource) {
        setLocalResource(localResource);
    }

    public boolean isLocal() {
        return localResource != null;
    }

    public Resource getLocalResource() {
        return localResource;
    }

    public void setLocalResource(Resource localResource) {
        this.localResource = localResource;
        this.referenceURI = null;
        this.referenceLookup = null;
    }

    public String getReferenceURI() {
        return referenceURI;
    }

    public void setReference(String referenceURI) {
        this.referenceURI = referenceURI;
        this.localResource = null;
    }

    public ResourceLookup getReferenceLookup() {
        return referenceLookup;
    }

    public void setReferenceLookup(ResourceLookup referenceLookup) {
        this.referenceLookup = referenceLookup;
    }

    public String getTargetURI() {
        return isLocal() ? localResource.getURIString() : referenceURI;
    }

    public void accept(ResourceVisitor visitor) {
        visitor.visit(this);
        if (isLocal() && localResource instanceof com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl) {
            ((com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl) localResource).accept(visitor);
        }
    }
}
