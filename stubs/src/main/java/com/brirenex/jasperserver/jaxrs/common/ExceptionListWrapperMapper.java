/*
 * Stand-in for the host server's REST mapping of ExceptionListWrapper (com.brirenex.jasperserver), the errors of a
 * request's parts: 400, with the first error's descriptor.
 */
package com.brirenex.jasperserver.jaxrs.common;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ExceptionListWrapperMapper implements ExceptionMapper<ExceptionListWrapper> {

    @Override
    public Response toResponse(ExceptionListWrapper exception) {
        Exception first = exception.getExceptions().get(0);
        ErrorDescriptor errorDescriptor = first instanceof ErrorDescriptorHolder
                ? ((ErrorDescriptorHolder<?>) first).getErrorDescriptor()
                : new ErrorDescriptor().setErrorCode("unexpected.error").setMessage(first.getMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(errorDescriptor).build();
    }
}
