/*
 * Stand-in for com.brirenex.jasperserver.war.common.SessionAttributeManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Keeps session attributes apart per client key (the "clientKey" request parameter, else the request attribute a
 * caller set from the view's URI), so that several views open in one session do not share state.
 */
package com.brirenex.jasperserver.war.common;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.webflow.execution.RequestContext;

public class SessionAttributeManager {

    public static final String CLIENT_KEY_PARAMETER = "clientKey";

    private static final SessionAttributeManager INSTANCE = new SessionAttributeManager();

    private final AtomicLong lastClientKey = new AtomicLong(System.currentTimeMillis());

    public static SessionAttributeManager getInstance() {
        return INSTANCE;
    }

    public long createClientKey() {
        return lastClientKey.incrementAndGet();
    }

    public Object getSessionAttribute(String name, HttpServletRequest request) {
        return getAttribute(name, getClientKeyAsString(request), request);
    }

    public Object getSessionAttribute(String name, long clientKey, HttpServletRequest request) {
        return getAttribute(name, String.valueOf(clientKey), request);
    }

    public void setSessionAttribute(String name, Object value, long clientKey, HttpServletRequest request) {
        request.getSession().setAttribute(attributeName(name, String.valueOf(clientKey)), value);
    }

    public void setSessionAttribute(String name, Object value, HttpServletRequest request) {
        String attributeName = attributeName(name, request.getParameter(CLIENT_KEY_PARAMETER));
        if (value == null) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.removeAttribute(attributeName);
            }
        } else {
            request.getSession().setAttribute(attributeName, value);
        }
    }

    /**
     * For flow actions: the client key is the flow's "clientKey" (set when the flow starts), else
     * the request parameter.
     */
    public String getClientKeyAsString(RequestContext context) {
        Object key = context.getFlowScope().get(CLIENT_KEY_PARAMETER);
        return key != null ? String.valueOf(key) : context.getRequestParameters().get(CLIENT_KEY_PARAMETER);
    }

    /** The request parameter, else the request attribute (a page of a flow has the flow's key, a number). */
    public String getClientKeyAsString(HttpServletRequest request) {
        String clientKey = request.getParameter(CLIENT_KEY_PARAMETER);
        Object attribute = request.getAttribute(CLIENT_KEY_PARAMETER);
        return clientKey != null || attribute == null ? clientKey : String.valueOf(attribute);
    }

    public Object getSessionAttribute(String name, RequestContext context) {
        return context.getExternalContext().getSessionMap().get(attributeName(name, getClientKeyAsString(context)));
    }

    /**
     * Takes either an HttpServletRequest or a flow RequestContext; anything else finds nothing.
     */
    public Object getSessionAttribute(String name, Object context) {
        if (context instanceof HttpServletRequest) {
            return getSessionAttribute(name, (HttpServletRequest) context);
        }
        if (context instanceof RequestContext) {
            return getSessionAttribute(name, (RequestContext) context);
        }
        return null;
    }

    public void setSessionAttribute(String name, Object value, RequestContext context) {
        String attributeName = attributeName(name, getClientKeyAsString(context));
        if (value == null) {
            context.getExternalContext().getSessionMap().remove(attributeName);
        } else {
            context.getExternalContext().getSessionMap().put(attributeName, value);
        }
    }

    /**
     * Removes the attribute of every client of the session.
     */
    public void invalidateAttribute(String name, HttpSession session) {
        for (String attributeName : Collections.list(session.getAttributeNames())) {
            if (attributeName.equals(name) || attributeName.startsWith(name + "_")) {
                session.removeAttribute(attributeName);
            }
        }
    }

    private Object getAttribute(String name, String clientKey, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(attributeName(name, clientKey));
    }

    private static String attributeName(String name, String clientKey) {
        return clientKey == null || clientKey.length() == 0 ? name : name + "_" + clientKey;
    }
}
