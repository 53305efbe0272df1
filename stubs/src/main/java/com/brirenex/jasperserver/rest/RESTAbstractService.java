/*
 * Stand-in for com.brirenex.jasperserver.rest.RESTAbstractService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.rest;

import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.rest.utils.Utils;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RESTAbstractService {

    protected Utils restUtils;

    public void execute(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        String method = req.getMethod();
        if ("GET".equals(method)) {
            doGet(req, resp);
        } else if ("PUT".equals(method)) {
            doPut(req, resp);
        } else if ("POST".equals(method)) {
            doPost(req, resp);
        } else if ("DELETE".equals(method)) {
            doDelete(req, resp);
        } else {
            throw new ServiceException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method " + method + " is not supported");
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        throw new ServiceException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "GET is not supported");
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        throw new ServiceException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "PUT is not supported");
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        throw new ServiceException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "POST is not supported");
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        throw new ServiceException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "DELETE is not supported");
    }

    @Resource(name = "restUtils")
    public void setRestUtils(Utils restUtils) {
        this.restUtils = restUtils;
    }
}
