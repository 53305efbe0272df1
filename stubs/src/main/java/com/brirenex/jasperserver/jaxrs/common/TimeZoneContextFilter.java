/*
 * Stand-in for the host server's binding of the request's time zone (com.brirenex.jasperserver), which these parts plug
 * into: the zone the REST request asks for in Accept-Timezone is the thread's TimeZoneContextHolder zone while the
 * request is served (once 020's TimeZoneValidatorRequestFilter has checked it), and is cleared after.
 */
package com.brirenex.jasperserver.jaxrs.common;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.util.TimeZone;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.USER + 100)
public class TimeZoneContextFilter implements ContainerRequestFilter, ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String timezone = requestContext.getHeaderString("Accept-Timezone");
        if (timezone != null) {
            TimeZoneContextHolder.setTimeZone(TimeZone.getTimeZone(timezone));
        } else {
            TimeZoneContextHolder.resetTimeZone();
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        TimeZoneContextHolder.resetTimeZone();
    }
}
