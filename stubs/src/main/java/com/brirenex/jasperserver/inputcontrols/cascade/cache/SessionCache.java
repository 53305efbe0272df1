/*
 * Stand-in for the session cache of com.brirenex.jasperserver.inputcontrols.cascade.cache (the type that
 * ControlLogicCacheManager.getSessionCache() returns),
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.cache;

public interface SessionCache {

    void setCacheInfo(Class<?> type, String key, Object value);
}
