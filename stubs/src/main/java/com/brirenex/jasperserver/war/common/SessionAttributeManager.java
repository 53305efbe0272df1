/*
 * Stand-in for com.brirenex.jasperserver.war.common.SessionAttributeManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Keeps session attributes apart per client key (the "clientKey" request parameter), so that several
 * views open in one session do not share state.
 */
package com.brirenex.jasperserver.war.common;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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
        return getAttribute(name, request.getParameter(CLIENT_KEY_PARAMETER), request);
    }

    public Object getSessionAttribute(String name, long clientKey, HttpServletRequest request) {
        return getAttribute(name, String.valueOf(clientKey), request);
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

    private Object getAttribute(String name, String clientKey, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(attributeName(name, clientKey));
    }

    private static String attributeName(String name, String clientKey) {
        return clientKey == null || clientKey.length() == 0 ? name : name + "_" + clientKey;
    }
}
