/*
 * Stand-in for the host server's /resources REST resource (com.brirenex.jasperserver), which these parts plug into:
 * reads a repository resource as its client description, converted by the resource converter provider. Only the
 * read of one resource.
 */
package com.brirenex.jasperserver.jaxrs.resources;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.resources.ClientTypeHelper;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/resources")
public class ResourcesJaxrsService {

    /** application/repository.{clientType}+json asks for that client form of the resource. */
    private static final Pattern CLIENT_TYPE = Pattern.compile("application/repository\\.([^+]+)\\+json");

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repository;

    @javax.annotation.Resource
    private ResourceConverterProvider resourceConverterProvider;

    /**
     * The resource at /{uri}, in the client form the Accept header names, else in its default form, as JSON. A
     * missing resource is a ResourceNotFoundException.
     */
    @GET
    @Path("/{uri: .+}")
    public Response getResourceDetails(@PathParam("uri") String uri, @HeaderParam(HttpHeaders.ACCEPT) String accept) {
        Resource resource = repository.getResource(null, "/" + uri);
        if (resource == null) {
            throw new ResourceNotFoundException("/" + uri);
        }
        Matcher clientType = CLIENT_TYPE.matcher(accept == null ? "" : accept);
        ToClientConversionOptions options = ToClientConversionOptions.getDefault().setAcceptMediaType(MediaType.APPLICATION_JSON);
        ClientResource client = clientType.find()
                ? resourceConverterProvider.getToClientConverter(resource.getResourceType(), clientType.group(1)).toClient(resource, options)
                : resourceConverterProvider.getToClientConverter(resource).toClient(resource, options);
        return Response.ok(client, "application/repository." + ClientTypeHelper.extractClientType(client.getClass()) + "+json").build();
    }
}
