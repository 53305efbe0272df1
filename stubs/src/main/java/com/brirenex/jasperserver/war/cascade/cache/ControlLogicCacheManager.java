/*
 * Stand-in for com.brirenex.jasperserver.war.cascade.cache.ControlLogicCacheManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Older package name; inputcontrols.cascade.cache.ControlLogicCacheManager extends it.
 */
package com.brirenex.jasperserver.war.cascade.cache;

import com.brirenex.jasperserver.inputcontrols.cascade.cache.SessionCache;

public interface ControlLogicCacheManager {

    SessionCache getSessionCache();
}
