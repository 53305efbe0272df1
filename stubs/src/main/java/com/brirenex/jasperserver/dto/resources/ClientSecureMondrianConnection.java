/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientSecureMondrianConnection,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import java.util.List;

public class ClientSecureMondrianConnection extends ClientResource<ClientSecureMondrianConnection> {
    private List<ClientReferenceableFile> accessGrants;

    public List<ClientReferenceableFile> getAccessGrants() {
        return accessGrants;
    }

    public ClientSecureMondrianConnection setAccessGrants(List<ClientReferenceableFile> accessGrants) {
        this.accessGrants = accessGrants;
        return this;
    }
}
