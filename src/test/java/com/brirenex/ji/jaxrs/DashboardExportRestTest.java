/*
 * Before each test, it stores a Sales dashboard in /public, signs in superuser, and binds a
 * request that has an in-memory session. The tests call the REST endpoints in process: an
 * asynchronous PNG export is started, inspected and polled until ready; a PDF is fetched directly;
 * and an unknown format must give 404. After each test the request and security holders are
 * cleared.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Dashboard export through /dashboardExecutions and /dashboards/{uri}.{format}: the session's export service, the
 * headless browser's image, and the report around it for pdf, over a dashboard kept in the repository.
 */
public class DashboardExportRestTest {

    @Before
    public void signInWithSession() {
        // Saved again before every test through the program's concreteRepository bean.
        InProcessRest.program().getBean("concreteRepository", RepositoryService.class).saveResource(null, dashboard());
        UserImpl user = new UserImpl();
        user.setUsername("superuser");
        user.setPassword("superuser");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
        // A request with its own session map lets the session-scoped export service resolve on
        // this thread.
        RequestContextHolder.setRequestAttributes(new SessionAttributes());
    }

    @After
    public void signOut() {
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
    }

    @Test
    public void startedExportBecomesReadyWithItsPngOutput() throws Exception {
        Answer started = InProcessRest.call("POST", "dashboardExecutions",
                "{\"uri\":\"/public/Sales\",\"format\":\"png\",\"width\":640,\"height\":480}");
        assertEquals(started.body, 202, started.status);
        // Pulls the "id" string out of the JSON body. (?s) lets .* span lines, and the group takes
        // everything up to the next quote. If there is no id, replaceAll leaves the body
        // unchanged.
        String id = started.body.replaceAll("(?s).*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        Answer details = InProcessRest.call("GET", "dashboardExecutions/" + id, null, "Accept", "application/xml");
        // The XML details must show the uri directly followed by the width 640.
        assertTrue(details.body, details.body.contains("<uri>/public/Sales</uri><width>640</width>"));

        Answer status = null;
        // Polls up to 50 times, 100 ms apart (about 5 s), while the status body still says
        // "execution". The loop runs at least once, so status is never null afterwards.
        for (int i = 0; i < 50 && (status == null || status.body.contains("execution")); i++) {
            Thread.sleep(100);
            status = InProcessRest.call("GET", "dashboardExecutions/" + id + "/status");
        }
        assertTrue(status.body, status.body.contains("ready"));

        Answer output = InProcessRest.call("GET", "dashboardExecutions/" + id + "/outputResource");
        assertEquals(200, output.status);
        assertEquals("image/png", output.headers.getFirst("Content-Type"));
        // A PNG starts with one non-text byte and then "PNG", so characters 1 to 3 are checked.
        assertEquals("PNG", output.body.substring(1, 4));
    }

    @Test
    public void dashboardExportsAtOnceToPdf() throws Exception {
        Answer output = InProcessRest.call("GET", "dashboards/public/Sales.pdf", null, "Accept", "*/*");
        assertEquals(output.body, 200, output.status);
        // A PDF body starts with "%PDF"; the attachment file name is the dashboard name plus
        // ".pdf".
        assertTrue(output.body.startsWith("%PDF"));
        assertEquals("attachment; filename=Sales.pdf", output.headers.getFirst("Content-Disposition"));
    }

    @Test
    public void anUnknownExportFormatIsNotFound() throws Exception {
        Answer output = InProcessRest.call("GET", "dashboards/public/Sales.docx", null, "Accept", "*/*");
        // docx is not an export format here, so the path must not be found.
        assertEquals(output.body, 404, output.status);
    }

    private static DashboardModelResource dashboard() {
        DashboardModelResource dashboard = new DashboardModelResource();
        dashboard.setParentFolder("/public");
        dashboard.setName("Sales");
        dashboard.setLabel("Sales");
        return dashboard;
    }

    /**
     * A request with a session of its own, for the session-scoped export service.
     */
    public static final class SessionAttributes extends ServletRequestAttributes {
        /**
         * One map per instance, so each test gets an empty session.
         */
        private final Map<String, Object> session = new HashMap<String, Object>();

        public SessionAttributes() {
            // The Jetty Request is built with null arguments, only to satisfy the superclass
            // constructor.
            super(new Request(null, null));
        }

        @Override
        public Object getAttribute(String name, int scope) {
            // Session-scope reads go to the map; every other scope goes to the wrapped request.
            return scope == RequestAttributes.SCOPE_SESSION ? session.get(name) : super.getAttribute(name, scope);
        }

        @Override
        public void setAttribute(String name, Object value, int scope) {
            if (scope == RequestAttributes.SCOPE_SESSION) {
                session.put(name, value);
            } else {
                super.setAttribute(name, value, scope);
            }
        }

        /**
         * Destruction callbacks are dropped, so session beans are never destroyed through this
         * request.
         */
        @Override
        public void registerDestructionCallback(String name, Runnable callback, int scope) {
        }

        @Override
        public Object getSessionMutex() {
            // The session map is the mutex, so code that synchronizes on the session locks this
            // map.
            return session;
        }
    }
}
