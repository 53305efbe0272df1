/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryField,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.field;

import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;

public class ClientQueryField implements ClientField, ClientIdentifiable<String> {
    private String id;
    private String fieldName;
    private ClientDataSourceField dataSourceField;

    @Override
    public String getId() {
        return id;
    }

    public ClientQueryField setId(String id) {
        this.id = id;
        return this;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ClientQueryField setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public ClientDataSourceField getDataSourceField() {
        return dataSourceField;
    }

    public ClientQueryField setDataSourceField(ClientDataSourceField dataSourceField) {
        this.dataSourceField = dataSourceField;
        return this;
    }

    @Override
    public String getName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return "ClientQueryField{id='" + id + "', fieldName='" + fieldName + "'}";
    }
}
