/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.repo.RepositoryURLHandlerFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util.repo;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class RepositoryURLHandlerFactory implements URLStreamHandlerFactory {

    private static final RepositoryURLHandlerFactory INSTANCE = new RepositoryURLHandlerFactory();

    public static RepositoryURLHandlerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * No repository protocol handler is registered yet; null leaves every protocol to the default
     * handlers.
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return null;
    }
}
