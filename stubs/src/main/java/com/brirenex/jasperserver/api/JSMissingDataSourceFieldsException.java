/*
 * Stand-in for com.brirenex.jasperserver.api.JSMissingDataSourceFieldsException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

import java.util.Set;

public class JSMissingDataSourceFieldsException extends JSException {

    private final Set<String> fields;

    public JSMissingDataSourceFieldsException(Set<String> fields) {
        super("Missing data source fields: " + fields);
        this.fields = fields;
    }

    public Set<String> getFields() {
        return fields;
    }
}
