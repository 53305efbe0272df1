/*
 * Forwards every Spring MVC request to the injected list of request monitors. preHandle starts
 * each monitor in list order and always returns true, so monitors can observe requests but never
 * block them. afterCompletion ends each monitor, and postHandle does nothing. The list must be set
 * through the setter before any request arrives, because both loops iterate it without a null
 * check.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.ji.adhoc.service.RequestMonitor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * The interceptor passes requests to the registered request monitors.
 */
public class AdhocAjaxHandlerInterceptor implements HandlerInterceptor {
    private List<RequestMonitor> requestMonitorList;

    public void setRequestMonitorList(List<RequestMonitor> requestMonitorList) {
        this.requestMonitorList = requestMonitorList;
    }

    public List<RequestMonitor> getRequestMonitorList() {
        return requestMonitorList;
    }

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse resp, Object o) throws Exception {
        for (RequestMonitor m : requestMonitorList) {
            m.startRequest(req, resp);
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest req, HttpServletResponse resp, Object o, Exception e) throws Exception {
        for (RequestMonitor m : requestMonitorList) {
            // Monitors receive the handler's exception e, or null when the request completed normally.
            m.endRequest(req, resp, e);
        }
    }
}
