/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.ConnectionManagementStrategy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection;

import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.Map;

public interface ConnectionManagementStrategy<ConnectionType> {

    ConnectionType createConnection(ConnectionType connectionDescription, Map<String, Object> data) throws IllegalParameterValueException;

    void deleteConnection(ConnectionType connectionDescription, Map<String, Object> data);

    ConnectionType modifyConnection(ConnectionType newConnectionDescription, ConnectionType oldConnectionDescription,
            Map<String, Object> data) throws IllegalParameterValueException;

    ConnectionType secureGetConnection(ConnectionType connectionDescription, Map<String, Object> data);
}
