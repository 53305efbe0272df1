/*
 * Stand-in for the host server's REST mapping of ErrorDescriptorException (com.brirenex.jasperserver): the
 * error descriptor of the exception as the body, 404 for a resource not found, 403 for access denied and 400
 * for every other error the request caused.
 */
package com.brirenex.jasperserver.jaxrs.common;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ErrorDescriptorExceptionMapper implements ExceptionMapper<ErrorDescriptorException> {

    @Override
    public Response toResponse(ErrorDescriptorException exception) {
        Response.Status status = exception instanceof ResourceNotFoundException ? Response.Status.NOT_FOUND
                : exception instanceof AccessDeniedException ? Response.Status.FORBIDDEN : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(exception.getErrorDescriptor()).build();
    }
}
