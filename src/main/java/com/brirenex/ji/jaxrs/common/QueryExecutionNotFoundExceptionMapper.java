/*
 * Turns a QueryExecutionNotFoundException thrown from a JAX-RS resource into an HTTP 404 response.
 * The body is the exception's error descriptor, after the injected message applier has filled in a
 * default message if the descriptor has none.
 */
package com.brirenex.ji.jaxrs.common;

import com.brirenex.jasperserver.remote.exception.builders.DefaultMessageApplier;
import com.brirenex.ji.adhoc_engine.execution.QueryExecutionNotFoundException;

import javax.annotation.Resource;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Provider
@Component
public class QueryExecutionNotFoundExceptionMapper implements ExceptionMapper<QueryExecutionNotFoundException>{

    @Resource
    private DefaultMessageApplier defaultMessageApplier;


    @Override
    public Response toResponse(QueryExecutionNotFoundException exception) {
        return Response
                .status(Response.Status.NOT_FOUND)
                .entity(defaultMessageApplier.applyDefaultMessageIfNotSet(exception.getErrorDescriptor()))
                .build();
    }
}
