/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.cache.ControlLogicCacheManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.cache;

public interface ControlLogicCacheManager extends com.brirenex.jasperserver.war.cascade.cache.ControlLogicCacheManager {

    SessionCache getSessionCache();

    void clearCache();
}
