/*
 * Rebuilds an engine view component tree as client generic components. Converting a single node
 * copies its type and properties, then converts its child list through convertSubComponents. That
 * method calls back into convert for each child, so the whole subtree is rebuilt depth first.
 */
package com.brirenex.ji.remote.converter.component;

import com.brirenex.jasperserver.dto.adhoc.component.ClientGenericComponent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AppToClientComponentConverter implements ToClientComponentConverter {
    @Override
    public ClientGenericComponent convert(com.brirenex.ji.adhoc_engine.view.Component appComponent) {
        ClientGenericComponent clientComponent = convertComponentNode(appComponent);
        clientComponent.setComponents(convertSubComponents(appComponent.getComponents()));
        return clientComponent;
    }

    /**
     * Convert collection of nodes to client representation.
     * @param components - nodes from App model
     * @return - nodes converted to client representation
     */
    @Override
    public List<ClientGenericComponent> convert(List<com.brirenex.ji.adhoc_engine.view.Component> components) {
        return convertSubComponents(components);
    }

    private List<ClientGenericComponent> convertSubComponents(List<com.brirenex.ji.adhoc_engine.view.Component> components) {
        // A null child list stays null in the client tree instead of becoming an empty list.
        if(components == null) {
            return null;
        }
        List<ClientGenericComponent> clientSubComponents = new ArrayList<ClientGenericComponent>(components.size());
        for(com.brirenex.ji.adhoc_engine.view.Component subComponent : components) {
            // Null entries are dropped, so the client list can be shorter than the source; [a,
            // null, b] gives two converted nodes.
            if(subComponent != null) {
                ClientGenericComponent clientSubComponent = convert(subComponent);
                clientSubComponents.add(clientSubComponent);
            }
        }
        return clientSubComponents;
    }

    private ClientGenericComponent convertComponentNode(com.brirenex.ji.adhoc_engine.view.Component appComponent) {
        // Sub-components are not set here; convert sets them after this returns.
        return new ClientGenericComponent().setComponentType(appComponent.getComponentType()).setProperties(appComponent.getProperties());
    }
}
