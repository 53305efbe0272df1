package com.brirenex.ji.war;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests, responses and sessions for calling the program's controllers and servlets behind the licence filter:
 * parameters, headers, attributes and one session, and the path a request is forwarded to; the response keeps its
 * redirect and headers.
 */
final class ServletFixtures {

    private ServletFixtures() {
    }

    static class Session {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        boolean invalidated;
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class[] {HttpSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "removeAttribute": attributes.remove(args[0]); return null;
                        case "invalidate": invalidated = true; attributes.clear(); return null;
                        case "getId": return "session-" + System.identityHashCode(this);
                        case "isNew": return false;
                        default: return null;
                    }
                });
    }

    static class Request {
        final Map<String, String[]> parameters = new HashMap<String, String[]>();
        final Map<String, String> headers = new HashMap<String, String>();
        final Map<String, Object> attributes = new HashMap<String, Object>();
        Session session;
        String forward;
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            String[] values = parameters.get(args[0]);
                            return values == null ? null : values[0];
                        case "getParameterMap": return parameters;
                        case "getHeader": return headers.get(args[0]);
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getSession":
                            if (session == null && (args == null || Boolean.TRUE.equals(args[0]))) {
                                session = new Session();
                            }
                            return session == null ? null : session.session;
                        case "getScheme": return "http";
                        case "getServerName": return "localhost";
                        case "getServerPort": return 8080;
                        case "getContextPath": return "";
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getRequestDispatcher":
                            forward = (String) args[0];
                            return Proxy.newProxyInstance(RequestDispatcher.class.getClassLoader(),
                                    new Class[] {RequestDispatcher.class}, (dispatcher, call, callArgs) -> null);
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });

        Request param(String name, String value) {
            parameters.put(name, new String[] {value});
            return this;
        }
    }

    static class Response {
        String redirect;
        final Map<String, String> headers = new HashMap<String, String>();
        final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "encodeRedirectURL": return args[0];
                        case "sendRedirect": redirect = (String) args[0]; return null;
                        case "setHeader": headers.put((String) args[0], (String) args[1]); return null;
                        default: return null;
                    }
                });
    }
}
