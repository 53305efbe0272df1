/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.DataSourceAccessDeniedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;

public class DataSourceAccessDeniedException extends RemoteException {
    private static final String ERROR_CODE = "data.source.access.denied";

    public DataSourceAccessDeniedException(ClientReferenceableDataSource dataSource) {
        super(descriptor(ERROR_CODE, "Access denied to data source " + (dataSource == null ? null : dataSource.getUri()),
                dataSource == null ? null : dataSource.getUri()));
    }
}
