/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EhcacheEngineService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.io.Serializable;
import java.util.Set;

import net.sf.ehcache.Ehcache;

public class EhcacheEngineService {

    public enum DiagnosticItemType {
        DATA_CACHE,
        INPUT_CONTROL_CACHE
    }

    private Ehcache cache;

    public Ehcache getCache() {
        return cache;
    }

    public void setCache(Ehcache cache) {
        this.cache = cache;
    }

    public void saveKeyToDiagnosticCache(String uri, Serializable key, DiagnosticItemType type) {
        throw new UnsupportedOperationException("EhcacheEngineService.saveKeyToDiagnosticCache");
    }

    public Set<Serializable> getDiagnosticKeys(String uri, DiagnosticItemType type) {
        throw new UnsupportedOperationException("EhcacheEngineService.getDiagnosticKeys");
    }

    public void removeDiagnosticKeys(String uri) {
        throw new UnsupportedOperationException("EhcacheEngineService.removeDiagnosticKeys");
    }

    public void putToDiagnocsticCache(Serializable key, Serializable value) {
        throw new UnsupportedOperationException("EhcacheEngineService.putToDiagnocsticCache");
    }

    public Serializable getFromDiagnosticCache(Serializable key) {
        throw new UnsupportedOperationException("EhcacheEngineService.getFromDiagnosticCache");
    }

    public void removeFromDiagnosticCache(Serializable key) {
        throw new UnsupportedOperationException("EhcacheEngineService.removeFromDiagnosticCache");
    }
}
