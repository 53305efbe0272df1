/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EhcacheEngineService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Ehcache;

public class EhcacheEngineService {

    public enum DiagnosticItemType {
        DATA_CACHE,
        INPUT_CONTROL_CACHE
    }

    private Ehcache cache;
    private final Map<String, Map<DiagnosticItemType, Set<Serializable>>> diagnosticKeys = new ConcurrentHashMap<String, Map<DiagnosticItemType, Set<Serializable>>>();
    private final Map<Serializable, Serializable> diagnosticCache = new ConcurrentHashMap<Serializable, Serializable>();

    public Ehcache getCache() {
        return cache;
    }

    public void setCache(Ehcache cache) {
        this.cache = cache;
    }

    /**
     * Keys of the diagnostic snapshots kept for each view URI, by item type.
     */
    public void saveKeyToDiagnosticCache(String uri, Serializable key, DiagnosticItemType type) {
        diagnosticKeys.computeIfAbsent(uri, u -> new ConcurrentHashMap<DiagnosticItemType, Set<Serializable>>())
                .computeIfAbsent(type, t -> ConcurrentHashMap.<Serializable>newKeySet()).add(key);
    }

    /**
     * A copy: callers remove from it the keys that must stay.
     */
    public Set<Serializable> getDiagnosticKeys(String uri, DiagnosticItemType type) {
        Map<DiagnosticItemType, Set<Serializable>> byType = uri == null ? null : diagnosticKeys.get(uri);
        Set<Serializable> keys = byType == null ? null : byType.get(type);
        return keys == null ? new HashSet<Serializable>() : new HashSet<Serializable>(keys);
    }

    public void removeDiagnosticKeys(String uri) {
        diagnosticKeys.remove(uri);
    }

    public void putToDiagnocsticCache(Serializable key, Serializable value) {
        diagnosticCache.put(key, value);
    }

    public Serializable getFromDiagnosticCache(Serializable key) {
        return diagnosticCache.get(key);
    }

    public void removeFromDiagnosticCache(Serializable key) {
        diagnosticCache.remove(key);
    }
}
