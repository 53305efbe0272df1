/*
 * Stand-in for the host server's REST mapping of an exception that holds an error descriptor
 * (ErrorDescriptorHolder, com.brirenex.jasperserver) and has no mapper of its own: its descriptor as the body, 400.
 */
package com.brirenex.jasperserver.jaxrs.common;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.spi.ExtendedExceptionMapper;

@Provider
public class ErrorDescriptorHolderMapper implements ExtendedExceptionMapper<Throwable> {

    @Override
    public boolean isMappable(Throwable exception) {
        return exception instanceof ErrorDescriptorHolder;
    }

    @Override
    public Response toResponse(Throwable exception) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(((ErrorDescriptorHolder<?>) exception).getErrorDescriptor()).build();
    }
}
