/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetFieldReference,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

public class ClientDatasetFieldReference {
    private String reference;
    private String type;

    public String getReference() {
        return reference;
    }

    public ClientDatasetFieldReference setReference(String reference) {
        this.reference = reference;
        return this;
    }

    public String getType() {
        return type;
    }

    public ClientDatasetFieldReference setType(String type) {
        this.type = type;
        return this;
    }
}
