/*
 * Runs a query string against a repository resource named by the request path and returns the
 * result as XML or JSON. GET and POST both end in the same handler. It resolves the resource in a
 * runtime execution context built from the request locale and accepts only semantic layer data
 * sources. The query then runs through the domain service, and the returned map is converted for
 * the negotiated media type.
 */
package com.brirenex.ji.jaxrs.query;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.query.QueryResult;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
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

    private static final List<MediaType> supportedMediaTypes = Arrays.asList(MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_XML_TYPE);

    /**
     * Picks the first acceptable type that is JSON or XML, keeping the header's order, and falls
     * back to XML; for example Accept "text/html, application/json" gives JSON.
     */
    private MediaType getRequestedMediaType(HttpHeaders headers) {
        List<MediaType> mediaTypes = headers.getAcceptableMediaTypes();
        // retainAll removes every type except the two supported ones, acting on the list the
        // headers returned.
        mediaTypes.retainAll(supportedMediaTypes);
        if (mediaTypes.isEmpty()) {
            // none request type is supported -> going to return default type
            return MediaType.APPLICATION_XML_TYPE;
        }
        return mediaTypes.get(0);
    }

    @POST
    @Path("/{resourceUri: .+}")
    @Produces({"application/xml", "application/json"})
    public QueryResult executeQueryPost(@Context HttpHeaders headers, @PathParam("resourceUri") String _resourceUri, String queryStr, @Context HttpServletRequest servletRequest) throws JSException, ErrorDescriptorException {
        // An empty or missing body is rejected before any repository access.
        if (StringUtils.isEmpty(queryStr)) {
            throw new IllegalParameterValueException(new ErrorDescriptor().setErrorCode("mandatory.body.error"));
        }

        // The path template admits slashes, so the whole remaining path becomes the repository URI
        // once a leading slash is added.
        String resourceUri = "/" + _resourceUri;
        Locale locale = servletRequest.getLocale();
        ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(new ExecutionContextImpl(locale));

        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = repository.getResource(ctx, resourceUri);

        if (resource == null) {
            throw new ResourceNotFoundException(resourceUri);
        }

        // Only resources whose type is the semantic layer data source class can be queried; any
        // other existing resource falls through to resource.querying.not.supported.
        if (resource.getResourceType().equals(SemanticLayerDataSource.class.getName())) {
            Map map = domainService.executeDomainQuery(resourceUri, queryStr, locale);
            return domainQueryResultConverter.toQueryResult(map, getRequestedMediaType(headers));
        }

        throw new IllegalParameterValueException(new ErrorDescriptor()
                .setErrorCode("resource.querying.not.supported").setParameters(new String[]{resourceUri}));
    }

    /**
     * Queries executing (query should be specified as "q" query parameter)
     */
    @GET
    @Path("/{resourceUri: .+}")
    @Produces({"application/xml", "application/json"})
    public QueryResult executeQueryGet(@Context HttpHeaders headers, @PathParam("resourceUri") String _resourceUri, @QueryParam("q") String queryStr, @Context HttpServletRequest servletRequest) throws ErrorDescriptorException {
        // An empty or missing q is rejected here with its own error, so the body check in
        // executeQueryPost never fires for GET.
        if (StringUtils.isEmpty(queryStr)) {
            throw new MandatoryParameterNotFoundException("Expected q query parameter", new String[]{"q"});
        }
        return executeQueryPost(headers, _resourceUri, queryStr, servletRequest);
    }

}
