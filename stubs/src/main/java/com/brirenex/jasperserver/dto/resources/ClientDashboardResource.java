/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientDashboardResource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

public class ClientDashboardResource {
    private String name;
    private String type;
    private ClientReferenceable resource;

    public String getName() {
        return name;
    }

    public ClientDashboardResource setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public ClientDashboardResource setType(String type) {
        this.type = type;
        return this;
    }

    public ClientReferenceable getResource() {
        return resource;
    }

    public ClientDashboardResource setResource(ClientReferenceable resource) {
        this.resource = resource;
        return this;
    }
}
