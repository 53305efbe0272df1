/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientFlatDatasetFieldReference,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

public class ClientFlatDatasetFieldReference extends ClientDatasetFieldReference {
    private String kind;
    private String groupRef;

    public String getKind() {
        return kind;
    }

    public ClientFlatDatasetFieldReference setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public String getGroupRef() {
        return groupRef;
    }

    public ClientFlatDatasetFieldReference setGroupRef(String groupRef) {
        this.groupRef = groupRef;
        return this;
    }

    public enum FlatDatasetFieldKind {
        DETAIL_KIND("detail"),
        GROUP_KIND("group"),
        AGGREGATION_KIND("aggregation");

        private final String kind;

        FlatDatasetFieldKind(String kind) {
            this.kind = kind;
        }

        @Override
        public String toString() {
            return kind;
        }
    }
}
