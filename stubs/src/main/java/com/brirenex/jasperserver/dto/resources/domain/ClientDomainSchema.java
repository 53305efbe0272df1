/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ClientDomainSchema,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.brirenex.jasperserver.dto.resources.ClientResource;

/**
 * Domain schema file as a client resource, holding the schema in its client form.
 */
public class ClientDomainSchema extends ClientResource<ClientDomainSchema> {
    private Schema schema;

    public ClientDomainSchema() {
    }

    public ClientDomainSchema(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    public ClientDomainSchema setSchema(Schema schema) {
        this.schema = schema;
        return this;
    }
}
