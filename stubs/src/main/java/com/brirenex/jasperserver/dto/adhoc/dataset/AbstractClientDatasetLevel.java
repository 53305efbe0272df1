/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.AbstractClientDatasetLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

/**
 * A level of a multi-level dataset and the fields it shows.
 */
public abstract class AbstractClientDatasetLevel {
    private List<ClientDatasetFieldReference> fieldRefs;

    public List<ClientDatasetFieldReference> getFieldRefs() {
        return fieldRefs;
    }

    public AbstractClientDatasetLevel setFieldRefs(List<ClientDatasetFieldReference> fieldRefs) {
        this.fieldRefs = fieldRefs;
        return this;
    }
}
