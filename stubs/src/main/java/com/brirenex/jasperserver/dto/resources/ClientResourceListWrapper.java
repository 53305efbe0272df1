/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientResourceListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resources")
public class ClientResourceListWrapper {
    private List<ClientResourceLookup> resourceLookups;

    public ClientResourceListWrapper() {
    }

    public ClientResourceListWrapper(List<ClientResourceLookup> resourceLookups) {
        this.resourceLookups = resourceLookups;
    }

    public List<ClientResourceLookup> getResourceLookups() {
        return resourceLookups;
    }
}
