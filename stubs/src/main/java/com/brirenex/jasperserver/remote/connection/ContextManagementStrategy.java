/*
 * Stand-in for com.brirenex.jasperserver.remote.connection.ContextManagementStrategy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.connection;

import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.Map;

public interface ContextManagementStrategy<ContextType, ContextForClientType> {

    ContextType createContext(ContextType contextDescription, Map<String, Object> contextData) throws IllegalParameterValueException;

    void deleteContext(ContextType contextDescription, Map<String, Object> contextData);

    ContextForClientType getContextForClient(ContextType contextDescription, Map<String, Object> contextData,
            Map<String, String[]> additionalProperties);
}
