/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientDashboardFoundation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

/**
 * One foundation of a dashboard: the ids of its layout, components and wiring resources.
 */
public class ClientDashboardFoundation {
    private String id;
    private String description;
    private String layout;
    private String components;
    private String wiring;

    public String getId() {
        return id;
    }

    public ClientDashboardFoundation setId(String id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ClientDashboardFoundation setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLayout() {
        return layout;
    }

    public ClientDashboardFoundation setLayout(String layout) {
        this.layout = layout;
        return this;
    }

    public String getComponents() {
        return components;
    }

    public ClientDashboardFoundation setComponents(String components) {
        this.components = components;
        return this;
    }

    public String getWiring() {
        return wiring;
    }

    public ClientDashboardFoundation setWiring(String wiring) {
        this.wiring = wiring;
        return this;
    }
}
