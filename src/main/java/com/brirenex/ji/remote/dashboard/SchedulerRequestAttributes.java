/*
 * Keeps Spring request attributes in memory, with a separate map for request and session scope, a
 * random UUID as the session id and a private object as the session mutex. Destruction callbacks
 * are held per scope until destroy() runs them. Any scope other than request or session throws
 * IllegalArgumentException.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.RequestAttributes;

public class SchedulerRequestAttributes implements RequestAttributes {
    private String id = UUID.randomUUID().toString();
    private Object mutex = new Object();
    private Map<String, Object> requestAttributes;
    private Map<String, Object> sessionAttributes;
    private Map<String, Runnable> requestDestructionCallbacks;
    private Map<String, Runnable> sessionDestructionCallbacks;

    public SchedulerRequestAttributes() {
        // ConcurrentHashMap rejects null keys and values, so setting an attribute to null throws
        // NullPointerException instead of storing it.
        requestAttributes = new ConcurrentHashMap<>();
        sessionAttributes = new ConcurrentHashMap<>();
        // These maps keep insertion order, so callbacks run in registration order. Registering a
        // name again replaces its callback but keeps its original position.
        requestDestructionCallbacks = Collections.synchronizedMap(new LinkedHashMap<>());
        sessionDestructionCallbacks = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    protected Map<String, Object> attributes(int scope) {
        Map<String, Object> attributes;
        switch(scope) {
            case RequestAttributes.SCOPE_REQUEST:
                attributes = requestAttributes;
                break;
            case RequestAttributes.SCOPE_SESSION:
                attributes = sessionAttributes;
                break;
            default:
                throw new IllegalArgumentException("Unknown scope " + scope);
        }
        return attributes;
    }

    @Override
    public Object getAttribute(String name, int scope) {
        return attributes(scope).get(name);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        attributes(scope).put(name, value);
    }

    @Override
    public void removeAttribute(String name, int scope) {
        attributes(scope).remove(name);
    }

    @Override
    public String[] getAttributeNames(int scope) {
        // Copies the current names into a new array, so later changes to the map do not affect the
        // returned array.
        return attributes(scope).keySet().stream().toArray(String[]::new);
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback, int scope) {
        Map<String, Runnable> callbacks;
        switch(scope) {
            case RequestAttributes.SCOPE_REQUEST:
                callbacks = requestDestructionCallbacks;
                break;
            case RequestAttributes.SCOPE_SESSION:
                callbacks = sessionDestructionCallbacks;
                break;
            default:
                throw new IllegalArgumentException("Unknown scope " + scope);
        }
        callbacks.put(name, callback);
    }

    @Override
    public Object resolveReference(String key) {
        // No references can be resolved; every key yields null.
        return null;
    }

    @Override
    public String getSessionId() {
        return id;
    }

    @Override
    public Object getSessionMutex() {
        return mutex;
    }

    /**
     * Runs request-scope callbacks before session-scope ones. The maps are not cleared, so a
     * second call runs the callbacks again.
     */
    public void destroy() {
        requestDestructionCallbacks.values().stream().forEach(Runnable::run);
        sessionDestructionCallbacks.values().stream().forEach(Runnable::run);
    }
}
