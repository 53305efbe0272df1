/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.component.ClientGenericComponent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.component;

import java.util.List;
import java.util.Map;

public class ClientGenericComponent implements ClientComponent {
    private String componentType;
    private Map<String, Object> properties;
    private List<ClientGenericComponent> components;

    public String getComponentType() {
        return componentType;
    }

    public ClientGenericComponent setComponentType(String componentType) {
        this.componentType = componentType;
        return this;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public ClientGenericComponent setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    public List<ClientGenericComponent> getComponents() {
        return components;
    }

    public ClientGenericComponent setComponents(List<ClientGenericComponent> components) {
        this.components = components;
        return this;
    }
}
