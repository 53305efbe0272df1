/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.ContextMetadataBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection;

import java.util.Map;

public interface ContextMetadataBuilder<ContextType> {

    Object build(ContextType context, Map<String, String[]> options, Map<String, Object> contextData);
}
