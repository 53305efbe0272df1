/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientDashboard,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import java.util.List;

public class ClientDashboard extends ClientResource<ClientDashboard> {
    private String defaultFoundation;
    private List<ClientDashboardFoundation> foundations;
    private List<ClientDashboardResource> resources;

    public String getDefaultFoundation() {
        return defaultFoundation;
    }

    public ClientDashboard setDefaultFoundation(String defaultFoundation) {
        this.defaultFoundation = defaultFoundation;
        return this;
    }

    public List<ClientDashboardFoundation> getFoundations() {
        return foundations;
    }

    public ClientDashboard setFoundations(List<ClientDashboardFoundation> foundations) {
        this.foundations = foundations;
        return this;
    }

    public List<ClientDashboardResource> getResources() {
        return resources;
    }

    public ClientDashboard setResources(List<ClientDashboardResource> resources) {
        this.resources = resources;
        return this;
    }
}
