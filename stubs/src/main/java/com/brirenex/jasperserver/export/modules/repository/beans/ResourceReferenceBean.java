/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

public class ResourceReferenceBean {

    private String externalURI;
    private ResourceBean localResource;

    /** The bean of a resource kept with its owner, which the reference holds in place of a URI. */
    public ResourceBean getLocalResource() {
        return localResource;
    }

    public void setLocalResource(ResourceBean localResource) {
        this.localResource = localResource;
    }

    public String getExternalURI() {
        return externalURI;
    }

    public void setExternalURI(String externalURI) {
        this.externalURI = externalURI;
    }
}
