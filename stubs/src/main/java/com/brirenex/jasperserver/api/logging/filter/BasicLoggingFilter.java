/*
 * Stand-in for com.brirenex.jasperserver.api.logging.filter.BasicLoggingFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.filter;

import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Wraps a request in a logging context: subclasses prepare it before the chain and record a
 * failure; the context is flushed when the request ends.
 */
public class BasicLoggingFilter implements Filter {

    private LoggingContextProvider loggingContextProvider;

    public void setLoggingContextProvider(LoggingContextProvider loggingContextProvider) {
        this.loggingContextProvider = loggingContextProvider;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            beforeChain(request);
            try {
                chain.doFilter(request, response);
            } catch (IOException | ServletException | RuntimeException e) {
                logException(request, e);
                throw e;
            }
            logException(request, null);
        } finally {
            if (loggingContextProvider != null) {
                loggingContextProvider.flushContext();
            }
        }
    }

    public void destroy() {
    }

    protected void beforeChain(ServletRequest request) throws ServletException {
    }

    /**
     * The exception is null when the chain ended normally.
     */
    protected void logException(ServletRequest request, Exception e) throws ServletException {
    }
}
