/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.RuntimeComponent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import java.util.List;

/**
 * Runtime state of one dashboard component, sent with an export: what the user changed in the viewer.
 *
 * @param <A> the type of the attributes
 */
public class RuntimeComponent<A extends RuntimeComponentAttribute> {
    private String componentId;
    private List<A> attributes;

    public String getComponentId() {
        return componentId;
    }

    public RuntimeComponent<A> setComponentId(String componentId) {
        this.componentId = componentId;
        return this;
    }

    public List<A> getAttributes() {
        return attributes;
    }

    public RuntimeComponent<A> setAttributes(List<A> attributes) {
        this.attributes = attributes;
        return this;
    }
}
