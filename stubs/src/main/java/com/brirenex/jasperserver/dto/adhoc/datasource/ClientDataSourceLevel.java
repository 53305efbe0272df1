/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.datasource;

public class ClientDataSourceLevel {
    private ClientDataSourceField clientDataSourceField;
    private String dimensionName;

    public ClientDataSourceField getClientDataSourceField() {
        return clientDataSourceField;
    }

    public ClientDataSourceLevel setClientDataSourceField(ClientDataSourceField clientDataSourceField) {
        this.clientDataSourceField = clientDataSourceField;
        return this;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public ClientDataSourceLevel setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
        return this;
    }
}
