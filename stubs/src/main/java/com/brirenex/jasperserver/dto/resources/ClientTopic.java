/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientTopic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

public class ClientTopic extends ClientResource<ClientTopic> {
    private ClientReferenceableDataSource dataSource;

    public ClientReferenceableDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ClientReferenceableDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
