/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.UnsupportedDataSourceException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection;

import com.brirenex.jasperserver.remote.exception.RemoteException;

public class UnsupportedDataSourceException extends RemoteException {

    public UnsupportedDataSourceException(String message) {
        super(message);
    }
}
