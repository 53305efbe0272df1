package com.brirenex.ji.ws.axis2;

import com.brirenex.jasperserver.rest.RESTServlet;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The program's root context, its Axis servlet with the program's server-config.wsdd and its legacy REST servlet, as
 * web.xml sets them up, served on a free port of this machine behind the servlet filters: the SOAP and REST requests
 * reach their servlets without passing the licence filter. The beans stay as the context wires them, the licence
 * aspects around them included.
 */
public final class InProcessSoap {

    public static String base;
    public static WebApplicationContext program;

    private static Server server;

    private InProcessSoap() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new Server(0);
        ServletContextHandler app = new ServletContextHandler();
        app.setContextPath("/");
        app.setResourceBase("src/main/webapp");
        app.setInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
        app.addEventListener(new ContextLoaderListener());
        app.addServlet(AxisServlet.class, "/services/*");
        app.addServlet(RESTServlet.class, "/rest/*");
        server.setHandler(app);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        program = WebApplicationContextUtils.getRequiredWebApplicationContext(app.getServletContext());
    }
}
