/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.poc.hypermedia.common.provider.RequestInfoProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.poc.hypermedia.common.provider;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RequestInfoProvider {

    public Integer getLocalPort() {
        return getRequest().getLocalPort();
    }

    public String getContextPath() {
        return getRequest().getContextPath();
    }

    private HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
