/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.DataSourceNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;

public class DataSourceNotFoundException extends RemoteException {
    private static final String ERROR_CODE = "data.source.not.found";

    public DataSourceNotFoundException(ClientReferenceableDataSource dataSource) {
        super(descriptor(ERROR_CODE, "Data source " + (dataSource == null ? null : dataSource.getUri()) + " not found",
                dataSource == null ? null : dataSource.getUri()));
    }
}
