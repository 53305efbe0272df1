/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.datadiscovery.MetadataBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection.datadiscovery;

import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;

import java.util.Map;

public interface MetadataBuilder<ConnectionType> {

    SchemaElement build(ConnectionType connection, Map<String, String[]> options);
}
