/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.ContextsManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection;

import java.util.Map;
import java.util.UUID;

public interface ContextsManager {

    UUID createContext(Object contextDescription);

    Object getContextMetadata(UUID contextId, Map<String, String[]> options);
}
