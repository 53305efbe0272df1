/*
 * Starts the web application in an embedded Jetty server on a port the operating system picks,
 * then reaches it two ways: by real HTTP through get, or in-process through serve. serve runs
 * web.xml's request listeners and then the mapped servlet directly, with no filters in between.
 * start must run before get, serve or root, because it sets the shared server and base. Tests that
 * need a user put one into the thread's Spring Security context through signIn and clear it in a
 * finally block, so it does not leak into later tests on the same thread.
 */
package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.LogFilterParameters;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.diagnostic.FilePathHelper;
import com.brirenex.ji.license.LicenseManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EventListener;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import com.brirenex.ji.remote.diagnostic.DiagnosticCollectorRemoteService;

import org.apache.logging.log4j.LogManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the web application from its own web.xml, as the README's start does, on a free port of this machine.
 */
public class ServerStartTest {

    /**
     * Shared with the other classes of this package. It is null until start has run.
     */
    static Server server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks the operating system for any free port. The real port is read back from the
        // connector after start.
        server = new Server(0);
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        // Both paths are relative to the working directory, so the tests must run from the
        // module's root folder.
        app.setResourceBase("src/main/webapp");
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // The web application loads classes from the test class path first. Beans fetched from it
        // then share their classes with the test, so casts such as the one to RepositoryService
        // succeed.
        app.setParentLoaderPriority(true);
        // A failure while the context starts is thrown from server.start(), failing the class
        // setup, rather than leaving an unavailable context behind.
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        // Server(int) made a single connector, so index 0 is the one bound to the chosen port.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Asserts the status before reading anything. Statuses of 400 and above read the error stream,
     * which can be null when there is no body; that case returns "".
     */
    static String get(String path, int expectedStatus) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        assertEquals(expectedStatus, c.getResponseCode());
        try (InputStream in = expectedStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The licence stays in force: without a licence the web services answer with the licence error.
     */
    @Test
    public void soapServicesAnswer() throws Exception {
        // The body must carry the same text as the licence check run in the test's own JVM.
        assertTrue(get("/services", 403).contains(LicenseManager.getInstance().checkLicense().getMessage()));
    }

    /**
     * Throws if the web application did not publish a root Spring context.
     */
    private static WebApplicationContext root() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(((WebAppContext) server.getHandler()).getServletContext());
    }

    /**
     * The three-argument token constructor marks the authentication as authenticated, even with an
     * empty authority list. The user exists only in this context and is never stored.
     */
    private static void signIn(String name, String tenantId) {
        UserImpl user = new UserImpl();
        user.setUsername(name);
        user.setPassword(name);
        user.setTenantId(tenantId);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
    }

    /**
     * A request that got past the filters, as the container goes on with it: web.xml's request listeners, then the
     * servlet mapped at the first step of its path.
     */
    static ServletFixtures.Response serve(ServletFixtures.Request request) throws Exception {
        // Calls the servlet directly, so no filter of web.xml runs for this request.
        WebAppContext app = (WebAppContext) server.getHandler();
        ServletRequestEvent event = new ServletRequestEvent(app.getServletContext(), request.request);
        ServletFixtures.Response response = new ServletFixtures.Response();
        for (EventListener listener : app.getEventListeners()) {
            if (listener instanceof ServletRequestListener) {
                ((ServletRequestListener) listener).requestInitialized(event);
            }
        }
        // requestDestroyed still runs when the servlet throws, so a listener that bound the
        // request to the thread gets to unbind it.
        try {
            // Finds the servlet whose mapping matches the request's path, then calls the servlet
            // held under that name.
            String servlet = app.getServletHandler().getMappedServlet(request.path).getResource().getName();
            app.getServletHandler().getServlet(servlet).getServlet().service(request.request, response.response);
        } finally {
            for (EventListener listener : app.getEventListeners()) {
                if (listener instanceof ServletRequestListener) {
                    ((ServletRequestListener) listener).requestDestroyed(event);
                }
            }
        }
        return response;
    }

    /**
     * Behind the licence filter, REST requests have their request and session on the thread: a dashboard exports
     * through the session's export service, and the designer's temporary metadata is kept in the session.
     */
    @Test
    public void restRequestsHaveTheirRequestAndSessionBound() throws Exception {
        signIn("superuser", null);
        DashboardModelResource dashboard = new DashboardModelResource();
        dashboard.setParentFolder("/public");
        dashboard.setName("Started");
        dashboard.setLabel("Started");
        // Saves the dashboard as the signed-in superuser, with a null execution context.
        root().getBean("concreteRepository", RepositoryService.class).saveResource(null, dashboard);
        try {
            ServletFixtures.Request export = new ServletFixtures.Request().to("GET", "/rest_v2/dashboards/public/Started.pdf", null);
            export.headers.put("Accept", "*/*");
            ServletFixtures.Response pdf = serve(export);
            // The body is the failure message, so an unexpected status shows what the server
            // answered.
            assertEquals(pdf.body.toString("UTF-8"), 200, pdf.status);
            // ISO-8859-1 maps each byte to one character, so the binary PDF can be checked for its
            // "%PDF" header.
            assertTrue(pdf.body.toString("ISO-8859-1").startsWith("%PDF"));

            ServletFixtures.Request temp = new ServletFixtures.Request().to("POST", "/rest_v2/metadata/_temp/", "{}");
            temp.headers.put("Content-Type", "application/json");
            ServletFixtures.Response created = serve(temp);
            assertEquals(created.body.toString("UTF-8"), 201, created.status);
            // The key is the last path step of Location: ".../_temp/abc" gives "abc", and the
            // session must then hold "adhocData_abc".
            assertTrue(temp.session.attributes.containsKey("adhocData_" + created.headers.get("Location").replaceAll(".*/", "")));
            // A key under which the session holds no view: nothing to list.
            ServletFixtures.Request fields = new ServletFixtures.Request().to("GET", "/rest_v2/metadata/_temp/999/fields", null);
            // Shares the first request's session, so the lookup of key 999 runs in the session
            // that holds the created view.
            fields.session = temp.session;
            assertEquals(204, serve(fields).status);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * The diagnostic logging filter of web.xml puts the signed-in user into the log context of the request: a collector
     * filtered on that user (name|organization) holds the lines logged while the request is served, one filtered on
     * another user does not.
     */
    @Test
    public void collectorFilteredOnAUserHoldsTheLinesOfThatUsersRequests() throws Exception {
        DiagnosticCollectorRemoteService collectors = root().getBean("diagnosticCollectorRemoteService", DiagnosticCollectorRemoteService.class);
        FilePathHelper paths = root().getBean("filePathHelper", FilePathHelper.class);
        // The user id filter has the form name|organization, and it matches the tenant given to
        // signIn below.
        collectors.createCollector(new CollectorSettings().setName("ann only").setVerbosity("LOW")
                .setLogFilterParameters(new LogFilterParameters().setUserId("ann|organizations")));
        collectors.createCollector(new CollectorSettings().setName("bob only").setVerbosity("LOW")
                .setLogFilterParameters(new LogFilterParameters().setUserId("bob|organizations")));
        signIn("ann", "organizations");
        try {
            ((WebAppContext) server.getHandler()).getServletHandler().getFilter("diagnosticLoggingFilterPRO").getFilter()
                    .doFilter(new ServletFixtures.Request().request, new ServletFixtures.Response().response,
                            (request, response) -> LogManager.getLogger(ServerStartTest.class).warn("served for ann"));

            String annLog = new String(Files.readAllBytes(new File(paths.logsFolder("ann only"), "diagnostic.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(annLog, annLog.contains("[ann|organizations]") && annLog.contains("served for ann"));
            // File.length() is 0 for a missing file as well as an empty one, so either passes.
            assertEquals(0, new File(paths.logsFolder("bob only"), "diagnostic.log").length());
        } finally {
            SecurityContextHolder.clearContext();
            // Removes both collectors so that no later test sees them.
            collectors.deleteAllCollectors();
        }
    }
}
