/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.ConnectionMetadataBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection;

public interface ConnectionMetadataBuilder<ConnectionType> {

    Object build(ConnectionType connection);
}
