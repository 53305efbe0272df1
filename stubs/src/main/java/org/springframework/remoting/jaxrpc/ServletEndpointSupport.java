/*
 * Replacement for org.springframework.remoting.jaxrpc.ServletEndpointSupport, the JAX-RPC endpoint base class
 * that older Spring versions shipped and Spring 4.3 no longer has. The SOAP endpoints of 043_ws
 * (DomainServices, OrganizationManagementService) extend it to reach the Spring web application context.
 * Axis 1 calls init with the JAX-RPC ServletEndpointContext of the servlet that serves the endpoint.
 * Only the members those endpoints use.
 */
package org.springframework.remoting.jaxrpc;

import javax.servlet.ServletContext;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class ServletEndpointSupport implements ServiceLifecycle {

    private ApplicationContext applicationContext;

    public final void init(Object context) throws ServiceException {
        if (!(context instanceof ServletEndpointContext)) {
            throw new ServiceException("ServletEndpointSupport needs a ServletEndpointContext, not " + context);
        }
        ServletContext servletContext = ((ServletEndpointContext) context).getServletContext();
        this.applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        onInit();
    }

    /** Called once the application context is known. */
    protected void onInit() throws ServiceException {
    }

    public void destroy() {
    }

    protected final ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
