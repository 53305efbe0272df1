/*
 * Builds servlet requests, responses and sessions as dynamic proxies over plain maps and fields. A
 * test sets what the code under test reads, then inspects what it wrote: status, headers,
 * redirect, body, forward path and session attributes. Each proxy reads its owner's fields on
 * every call, so changes made after construction, such as assigning a session or calling to, are
 * seen. Methods with no case return false for boolean and null otherwise; Response also returns 0
 * for int.
 */
package com.brirenex.ji.war;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests, responses and sessions for calling the program's controllers and servlets behind the licence filter:
 * parameters, headers, attributes and one session, and the path a request is forwarded to; the response keeps its
 * redirect and headers. A request to a servlet (see to) has a method, a path (servlet path and path info) and a body;
 * the response keeps its status and body too.
 */
final class ServletFixtures {

    /**
     * Not instantiable: only the nested types are used.
     */
    private ServletFixtures() {
    }

    static class Session {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        /**
         * Set by invalidate, which also clears the attributes.
         */
        boolean invalidated;
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class[] {HttpSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "removeAttribute": attributes.remove(args[0]); return null;
                        case "invalidate": invalidated = true; attributes.clear(); return null;
                        // Inside the lambda, this is the Session, so the id stays the same for the
                        // life of one session.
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
        /**
         * Null until getSession creates one. A test can also assign another request's session to
         * share it.
         */
        Session session;
        /**
         * The last path passed to getRequestDispatcher. The returned dispatcher does nothing when
         * forwarded or included.
         */
        String forward;
        String httpMethod = "GET";
        /**
         * Holds both servlet path and path info, split by the cases below.
         */
        String path = "/";
        byte[] body = new byte[0];
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            String[] values = parameters.get(args[0]);
                            // Only the first value is returned. A missing name gives null.
                            return values == null ? null : values[0];
                        case "getParameterValues": return parameters.get(args[0]);
                        case "getParameterMap": return parameters;
                        case "getHeader": return headers.get(args[0]);
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getSession":
                            // getSession() and getSession(true) create the session on demand;
                            // getSession(false) gives null when none exists yet.
                            if (session == null && (args == null || Boolean.TRUE.equals(args[0]))) {
                                session = new Session();
                            }
                            return session == null ? null : session.session;
                        case "getScheme": return "http";
                        case "getServerName": return "localhost";
                        // A fixed port, unrelated to the port the started server listens on.
                        case "getServerPort": return 8080;
                        case "getContextPath": return "";
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getMethod": return httpMethod;
                        case "getRequestURI": return path;
                        case "getRequestURL": return new StringBuffer("http://localhost:8080" + path);
                        // Splits at the first slash after position 0: "/rest_v2/metadata/_temp/"
                        // gives servlet path "/rest_v2" and path info "/metadata/_temp/", while
                        // "/services" gives "/services" and null path info.
                        case "getServletPath": return path.indexOf('/', 1) < 0 ? path : path.substring(0, path.indexOf('/', 1));
                        case "getPathInfo": return path.indexOf('/', 1) < 0 ? null : path.substring(path.indexOf('/', 1));
                        case "getLocalPort": return 8080;
                        case "getHeaderNames": return Collections.enumeration(headers.keySet());
                        // Each header has one value, so the enumeration has either one element or
                        // none.
                        case "getHeaders": return Collections.enumeration(headers.containsKey(args[0])
                                ? Collections.singletonList(headers.get(args[0])) : Collections.<String>emptyList());
                        case "getContentType": return headers.get("Content-Type");
                        case "getLocale": return Locale.getDefault();
                        case "getLocales": return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
                        case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                        case "removeAttribute": attributes.remove(args[0]); return null;
                        case "getInputStream":
                            // Each call starts a new stream over the whole body, so a second
                            // reader also starts at byte 0.
                            ByteArrayInputStream in = new ByteArrayInputStream(body);
                            return new ServletInputStream() {
                                public int read() { return in.read(); }
                                public boolean isFinished() { return in.available() == 0; }
                                public boolean isReady() { return true; }
                                public void setReadListener(ReadListener listener) { }
                            };
                        case "getRequestDispatcher":
                            // Records the target only; no page or servlet runs.
                            forward = (String) args[0];
                            return Proxy.newProxyInstance(RequestDispatcher.class.getClassLoader(),
                                    new Class[] {RequestDispatcher.class}, (dispatcher, call, callArgs) -> null);
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });

        /**
         * Replaces any earlier values for the name with this single value.
         */
        Request param(String name, String value) {
            parameters.put(name, new String[] {value});
            return this;
        }

        /** A request for the servlet mapped at the first step of the path, with a body (or null). */
        Request to(String method, String path, String body) {
            this.httpMethod = method;
            this.path = path;
            // A null body becomes empty, so getInputStream still returns a readable stream.
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    static class Response {
        String redirect;
        /**
         * Starts at 200, so a servlet that never sets a status reads as OK.
         */
        int status = HttpServletResponse.SC_OK;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Every byte written lands in body, which a test decodes afterwards.
         */
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        final Map<String, String> headers = new HashMap<String, String>();
        final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // URLs come back unchanged, with no session id added.
                        case "encodeRedirectURL": return args[0];
                        case "sendRedirect": redirect = (String) args[0]; return null;
                        // Keeps one value per name, so addHeader replaces an earlier value instead
                        // of adding a second.
                        case "setHeader": case "addHeader": headers.put((String) args[0], (String) args[1]); return null;
                        case "containsHeader": return headers.containsKey(args[0]);
                        case "setContentType": headers.put("Content-Type", (String) args[0]); return null;
                        // sendError's optional message is dropped; only the code is kept in
                        // status.
                        case "setStatus": case "sendError": status = (Integer) args[0]; return null;
                        case "getStatus": return status;
                        case "getOutputStream": return out;
                        case "getCharacterEncoding": return "UTF-8";
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
    }
}
