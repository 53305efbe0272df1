/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientDomainTopic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

/**
 * Client form of a domain topic (a data definer unit built on a domain).
 */
public class ClientDomainTopic extends ClientResource<ClientDomainTopic> {
    private ClientReferenceableDataSource dataSource;

    public ClientReferenceableDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ClientReferenceableDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
