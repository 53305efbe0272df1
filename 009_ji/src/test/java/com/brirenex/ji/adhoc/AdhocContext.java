package com.brirenex.ji.adhoc;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The program's root context as the start loads it (every part's beans and the host stand-ins, with the sample domain
 * over the sample database), from the web application started once in embedded Jetty.
 */
public final class AdhocContext {

    private static Server server;
    private static ApplicationContext context;

    private AdhocContext() {
    }

    public static synchronized ApplicationContext get() throws Exception {
        if (context == null) {
            server = new Server(0);
            WebAppContext app = new WebAppContext();
            app.setContextPath("/");
            app.setResourceBase("042_war/src/main/webapp");
            app.setDescriptor("042_war/src/main/webapp/WEB-INF/web.xml");
            app.setParentLoaderPriority(true);
            app.setThrowUnavailableOnStartupException(true);
            server.setHandler(app);
            server.start();
            context = WebApplicationContextUtils.getRequiredWebApplicationContext(app.getServletContext());
        }
        return context;
    }
}
