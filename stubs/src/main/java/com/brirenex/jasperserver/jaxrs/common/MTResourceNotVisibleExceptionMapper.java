/*
 * Stand-in for the host server's REST mapping of a resource hidden by its organization (com.brirenex.jasperserver):
 * the error descriptor that the error descriptor builder of the exception's type builds (found by
 * genericTypeProcessorRegistry), 403 for access denied and 500 otherwise.
 */
package com.brirenex.jasperserver.jaxrs.common;

import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ErrorDescriptorBuilder;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Provider
@Component
public class MTResourceNotVisibleExceptionMapper implements ExceptionMapper<MTResourceNotVisibleException> {

    @javax.annotation.Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;

    @Override
    @SuppressWarnings("unchecked")
    public Response toResponse(MTResourceNotVisibleException exception) {
        ErrorDescriptor errorDescriptor = genericTypeProcessorRegistry.getTypeProcessor(exception.getClass(),
                ErrorDescriptorBuilder.class).build(exception);
        Response.Status status = "access.denied".equals(errorDescriptor.getErrorCode())
                ? Response.Status.FORBIDDEN : Response.Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity(errorDescriptor).build();
    }
}
