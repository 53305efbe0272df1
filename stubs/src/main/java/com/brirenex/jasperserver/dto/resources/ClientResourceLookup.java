/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientResourceLookup,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

public class ClientResourceLookup extends ClientResource<ClientResourceLookup> {
    private String resourceType;

    public String getResourceType() {
        return resourceType;
    }

    public ClientResourceLookup setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }
}
