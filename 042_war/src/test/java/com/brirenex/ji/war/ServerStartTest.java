package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.ji.license.LicenseManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web application from its own web.xml, as the README's start does, on a free port of this machine.
 */
public class ServerStartTest {

    static Server server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setResourceBase("042_war/src/main/webapp");
        app.setDescriptor("042_war/src/main/webapp/WEB-INF/web.xml");
        app.setParentLoaderPriority(true);
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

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
        assertTrue(get("/services", 403).contains(LicenseManager.getInstance().checkLicense().getMessage()));
    }
}
