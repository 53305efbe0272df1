/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetGroupLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientDatasetGroupLevel extends AbstractClientDatasetLevel {
    private String fieldRef;
    private String type;
    private List<String> members;

    public String getFieldRef() {
        return fieldRef;
    }

    public ClientDatasetGroupLevel setFieldRef(String fieldRef) {
        this.fieldRef = fieldRef;
        return this;
    }

    public String getType() {
        return type;
    }

    public ClientDatasetGroupLevel setType(String type) {
        this.type = type;
        return this;
    }

    public List<String> getMembers() {
        return members;
    }

    public ClientDatasetGroupLevel setMembers(List<String> members) {
        this.members = members;
        return this;
    }
}
