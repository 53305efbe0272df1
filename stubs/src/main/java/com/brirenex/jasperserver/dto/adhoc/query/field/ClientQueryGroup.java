/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.field;

import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;

public class ClientQueryGroup implements ClientField, ClientIdentifiable<String> {
    private String id;
    private String fieldName;
    private String categorizer;
    private ClientDataSourceField dataSourceField;

    @Override
    public String getId() {
        return id;
    }

    public ClientQueryGroup setId(String id) {
        this.id = id;
        return this;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ClientQueryGroup setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public String getCategorizer() {
        return categorizer;
    }

    public ClientQueryGroup setCategorizer(String categorizer) {
        this.categorizer = categorizer;
        return this;
    }

    public ClientDataSourceField getDataSourceField() {
        return dataSourceField;
    }

    public ClientQueryGroup setDataSourceField(ClientDataSourceField dataSourceField) {
        this.dataSourceField = dataSourceField;
        return this;
    }

    @Override
    public String getName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id='" + id + "', fieldName='" + fieldName + "'}";
    }

    /**
     * The group over all rows.
     */
    public static class ClientAllGroup extends ClientQueryGroup {
        public ClientAllGroup() {
            setId("__allGroup__");
        }
    }
}
