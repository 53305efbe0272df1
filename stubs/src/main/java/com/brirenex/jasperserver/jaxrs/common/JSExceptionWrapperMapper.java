/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.common.JSExceptionWrapperMapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.common;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JSExceptionWrapperMapper implements ExceptionMapper<JSExceptionWrapper> {

    @Override
    public Response toResponse(JSExceptionWrapper exception) {
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        ErrorDescriptor errorDescriptor = cause instanceof ErrorDescriptorHolder
                ? ((ErrorDescriptorHolder<?>) cause).getErrorDescriptor() : null;
        if (errorDescriptor == null) {
            errorDescriptor = new ErrorDescriptor().setErrorCode("unexpected.error").setMessage(cause.getMessage());
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorDescriptor).build();
    }
}
