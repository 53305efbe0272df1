package com.brirenex.ji.adhoc.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SPI for notification about request and query monitoring in it.
 *
 */
public interface RequestMonitor {
    /**
     * Notifies monitor that request have been started. If Monitor needs to observe queries
     * executed during request, it needs to add corresponding QueryMonitor to {@link QueryMonitorHolder}
     * in that method.
     *
     * @param request request been executed.
     * @param response corresponding response
     */
    public void startRequest(HttpServletRequest request, HttpServletResponse response);

    /**
     * Notifies monitor that request have been finished (regular and irregular finishes are possible).
     *
     * @param request request been executed.
     * @param response corresponding response
     * @param e exception raised during request processing or {@code null} if no exception raised.
     */
    public void endRequest(HttpServletRequest request, HttpServletResponse response, Exception e);
}
