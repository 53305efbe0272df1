/*
 * Stand-in for the host server's input controls cache bean (com.brirenex.jasperserver), the bean the parts name
 * controlLogicCacheManager: one cache of values by type and key. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryControlLogicCacheManager implements ControlLogicCacheManager {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private final SessionCache sessionCache = new SessionCache() {
        @Override
        public void setCacheInfo(Class<?> type, String key, Object value) {
            values.put(type.getName() + ":" + key, value);
        }
    };

    @Override
    public SessionCache getSessionCache() {
        return sessionCache;
    }

    @Override
    public void clearCache() {
        values.clear();
    }
}
