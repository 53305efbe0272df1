/*
 * Exposes a REST endpoint that runs a query string against a repository resource and returns the
 * result as XML or JSON. The GET handler takes the query from the q parameter and delegates to the
 * POST handler, which takes it from the request body. The POST handler resolves the resource in an
 * execution context built from the request locale and accepts only semantic layer data sources. It
 * passes the query to the domain service and converts the returned map with the result converter,
 * using the media type chosen from the Accept header.
 */
package com.brirenex.ji.jaxrs.query;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.query.QueryResult;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.xml.ErrorDescriptor;
import com.brirenex.ji.remote.services.DomainService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("/queryExecutor")
public class QueryExecutorJaxrsService {

    private static final String DOMAIN_QUERY_XML = "application/domainQuery-xml";

    @Resource(name = "concreteRepository")
    private RepositoryService repository;

    @Resource(name = "domainServicesService")
    private DomainService domainService;

    @Resource
    private DomainQueryResultConverter domainQueryResultConverter;

    @Context
    private HttpServletRequest servletRequest;

    /**
     * The media types the result converter is asked to produce; any Accept entry outside this list
     * is ignored when choosing the response format.
     */
    private static final List<MediaType> supportedMediaTypes = Arrays.asList(MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_XML_TYPE);

    /**
     * Keeps only the Accept entries that are JSON or XML, in the client's order, and takes the
     * first; e.g. "text/html, application/json, application/xml" yields JSON, while an Accept list
     * with neither type falls back to XML.
     */
    private MediaType getRequestedMediaType(HttpHeaders headers){
        List<MediaType> mediaTypes = headers.getAcceptableMediaTypes();
        mediaTypes.retainAll(supportedMediaTypes);
        if(mediaTypes.isEmpty()){
            return MediaType.APPLICATION_XML_TYPE;
        }else{
            return mediaTypes.get(0);
        }
    }

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    @POST
    @Path("/{resourceUri: .+}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public QueryResult executeQueryPost(@Context HttpHeaders headers, @PathParam("resourceUri") String resourcePath, String queryStr) throws RemoteException {
        // A null or empty body is rejected before any repository lookup is made.
        if(StringUtils.isEmpty(queryStr)){
            throw new IllegalParameterValueException(new ErrorDescriptor.Builder()
                    .setErrorCode("mandatory.body.error")
                    .getErrorDescriptor());
        }
        // The ".+" path template captures everything after the endpoint prefix without its leading
        // slash, so the slash is restored to form a repository URI; e.g. "public/domain" becomes
        // "/public/domain".
        String resourceUri = "/" + resourcePath;
        Locale locale = servletRequest.getLocale();
        // The request locale is used for both the repository lookup and the domain query.
        ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(new ExecutionContextImpl(locale));
        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = repository.getResource(ctx, resourceUri);
        if(resource == null){
            throw new ResourceNotFoundException(resourceUri);
        }
        // Only a resource whose type name equals the semantic layer data source class name can be
        // queried; any other type is rejected with its URI as the error parameter.
        if(resource.getResourceType().equals(SemanticLayerDataSource.class.getName())){
            Map map = domainService.executeDomainQuery(resourceUri, queryStr, locale);
            return domainQueryResultConverter.toQueryResult(map, getRequestedMediaType(headers));
        }else{
            throw new IllegalParameterValueException(new ErrorDescriptor.Builder()
                    .setErrorCode("resource.querying.not.supported")
                    .setParameters(resourceUri).getErrorDescriptor());
        }
    }

    @GET
    @Path("/{resourceUri: .+}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public QueryResult executeQueryGet(@Context HttpHeaders headers,
                                       @PathParam("resourceUri") String resourcePath,
                                       @QueryParam("q") String queryStr
    ) throws RemoteException {
        // GET reports a missing q as a mandatory-parameter error, whereas an empty POST body gets
        // an illegal-value error; once q is non-empty here, the POST body check always passes.
        if(StringUtils.isEmpty(queryStr)){
            throw new MandatoryParameterNotFoundException("Expected q query parameter", "q");
        }
        return executeQueryPost(headers, resourcePath, queryStr);

    }

}
