/*
 * Maps an ANTLR RecognitionException raised during request handling to an HTTP 400 response whose
 * body is the error built from that exception.
 */
package com.brirenex.ji.jaxrs.domain;

import com.brirenex.ji.remote.domel.exception.RecognitionExceptionErrorBuilder;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.antlr.v4.runtime.RecognitionException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class DomElRecognitionExceptionMapper implements ExceptionMapper<RecognitionException> {
    /**
     * One builder is created per mapper instance rather than injected.
     */
    private final RecognitionExceptionErrorBuilder exceptionErrorBuilder = new RecognitionExceptionErrorBuilder();

    @Override
    public Response toResponse(RecognitionException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(exceptionErrorBuilder.build(e)).build();
    }
}
