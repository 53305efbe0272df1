/*
 * Stand-in for com.brirenex.jasperserver.dto.bridge.BridgeRegistry,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the implementations that the server parts register for the bridge interfaces.
 */
public class BridgeRegistry {
    private static final Map<Class<?>, Object> BRIDGES = new ConcurrentHashMap<Class<?>, Object>();

    public static <T> void registerBridge(Class<T> type, T bridge) {
        BRIDGES.put(type, bridge);
    }
}
