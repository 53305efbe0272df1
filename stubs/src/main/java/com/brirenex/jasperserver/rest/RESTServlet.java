/*
 * Stand-in for the host server's legacy REST servlet (com.brirenex.jasperserver), mapped on /rest/* in web.xml:
 * the first step of the path names the resource (bean map restServiceRegistry: step to bean name), whose execute
 * answers the request; a ServiceException answers with its code (500 without one) and message.
 */
package com.brirenex.jasperserver.rest;

import com.brirenex.jasperserver.remote.ServiceException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RESTServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        int slash = path.indexOf('/', 1);
        String beanName = (String) context.getBean("restServiceRegistry", Map.class).get(slash < 0 ? path.substring(1) : path.substring(1, slash));
        if (beanName == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            context.getBean(beanName, RESTAbstractService.class).execute(req, resp);
        } catch (ServiceException e) {
            resp.sendError(e.getErrorCode() > 0 ? e.getErrorCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
