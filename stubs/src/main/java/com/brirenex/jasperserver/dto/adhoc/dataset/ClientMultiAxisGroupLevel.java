/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisGroupLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

public class ClientMultiAxisGroupLevel extends ClientMultiAxisDatasetLevel {
    private ClientMultiAxisLevelReference referenceObject;
    private String type;

    public ClientMultiAxisLevelReference getReferenceObject() {
        return referenceObject;
    }

    public ClientMultiAxisGroupLevel setReferenceObject(ClientMultiAxisLevelReference referenceObject) {
        this.referenceObject = referenceObject;
        return this;
    }

    public String getType() {
        return type;
    }

    public ClientMultiAxisGroupLevel setType(String type) {
        this.type = type;
        return this;
    }
}
