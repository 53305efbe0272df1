/*
 * Serves a tenant's attributes under /organizations/{tenantId}/attributes, covering the whole
 * collection and single attributes by name, for reading, replacing and deleting. Each handler
 * turns the tenant id into a Tenant RecipientIdentity through getHolder and hands the work to
 * AttributesJaxrsService. Handlers that return a representation first build HypermediaOptions from
 * the Accept header and the _embedded query parameter. The class-level transaction rolls back on
 * any Exception, checked ones such as ErrorDescriptorException included, not only on runtime
 * exceptions.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.dto.authority.ClientAttribute;
import com.brirenex.jasperserver.dto.authority.hypermedia.HypermediaAttributesListWrapper;
import com.brirenex.jasperserver.jaxrs.authority.AttributesJaxrsService;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentity;
import com.brirenex.jasperserver.remote.resources.converters.HypermediaOptions;

import java.io.InputStream;
import java.util.Set;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Providers;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Endpoint for tenant attributes, delegating to AttributesJaxrsService
 */
@Component
@Transactional(rollbackFor = {Exception.class})
@Path("/organizations/{tenantId}/attributes")
@Scope("prototype")
public class OrganizationsAttributesJaxrsServiceWrapper {
    // Does all of the attribute work; every handler in this class only maps request data onto one
    // of its calls.
    @Resource
    private AttributesJaxrsService attributesJaxrsService;
    // Only putAttribute uses providers and httpHeaders, passing them to parseEntity so it can read
    // the raw request body itself.
    @Context
    private Providers providers;
    @Context
    private HttpHeaders httpHeaders;

    // Repeated name parameters narrow the result, e.g. ?name=a&name=b gives attrNames {a, b}; with
    // no name parameter JAX-RS injects an empty set.
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, "application/hal+json", "application/hal+xml"})
    public Response getAttributes(@PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames,
                                  @QueryParam("_embedded") String embedded, @HeaderParam("Accept") String accept) throws ErrorDescriptorException {
        final HypermediaOptions hypermediaOptions = attributesJaxrsService.getHypermediaOptions(accept, embedded);
        return attributesJaxrsService.getAttributesOfRecipient(getHolder(tenantId), attrNames, hypermediaOptions);
    }

    // The body arrives already unmarshalled as a list wrapper, and only its profile attributes are
    // passed on, together with attrNames and the raw Content-Type string.
    @PUT
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, "application/hal+json", "application/hal+xml"})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, "application/hal+json", "application/hal+xml"})
    public Response putAttributes(HypermediaAttributesListWrapper newCollection, @HeaderParam("Content-Type") String mediaType,
                                  @QueryParam("name") Set<String> attrNames, @HeaderParam("Accept") String accept, @QueryParam("_embedded") String embedded,
                                  @PathParam("tenantId") String tenantId) throws ErrorDescriptorException {
        final HypermediaOptions hypermediaOptions = attributesJaxrsService.getHypermediaOptions(accept, embedded);
        return attributesJaxrsService.putAttributes(newCollection.getProfileAttributes(), getHolder(tenantId), attrNames, hypermediaOptions, mediaType);
    }

    // Takes no Accept or _embedded input, so unlike the other handlers it builds no hypermedia
    // options.
    @DELETE
    public Response deleteAttributes(@PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames) throws ErrorDescriptorException {
        return attributesJaxrsService.deleteAttributes(getHolder(tenantId), attrNames);
    }

    // Looks up one attribute named by the last path segment rather than by a query parameter.
    @GET
    @Path("/{attrName}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, "application/hal+json", "application/hal+xml"})
    public Response getSpecificAttribute(@PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName, @HeaderParam("Accept") String accept, @QueryParam("_embedded") String embedded) throws ErrorDescriptorException {
        final HypermediaOptions hypermediaOptions = attributesJaxrsService.getHypermediaOptions(accept, embedded);
        return attributesJaxrsService.getSpecificAttributeOfRecipient(getHolder(tenantId), attrName, hypermediaOptions);
    }

    // Unlike putAttributes, the body is taken as a raw stream and Content-Type is bound as a
    // MediaType, because the entity is parsed by hand below.
    @PUT
    @Path("/{attrName}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, "application/hal+json", "application/hal+xml"})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, "application/hal+json", "application/hal+xml"})
    public Response putAttribute(InputStream stream,
                                 @PathParam("tenantId") String tenantId,
                                 @PathParam("attrName") String attrName,
                                 @HeaderParam("Accept") String accept,
                                 @HeaderParam("Content-Type") MediaType mediaType,
                                 @QueryParam("_embedded") String embedded) throws ErrorDescriptorException {
        final HypermediaOptions hypermediaOptions = attributesJaxrsService.getHypermediaOptions(accept, embedded);
        // Parsing uses the request's content type, the JAX-RS Providers and the request headers;
        // the same MediaType is then passed on to the service as a string.
        final ClientAttribute clientAttribute = AttributesJaxrsService.parseEntity(stream, mediaType, providers, httpHeaders);
        return attributesJaxrsService.putAttribute(clientAttribute, getHolder(tenantId), attrName, hypermediaOptions, mediaType.toString());
    }

    // Deletes a single attribute by its path name; as with deleteAttributes, no hypermedia options
    // are built.
    @DELETE
    @Path("/{attrName}")
    public Response deleteAttribute(@PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws ErrorDescriptorException {
        return attributesJaxrsService.deleteAttribute(getHolder(tenantId), attrName);
    }

    // A null id falls back to "organizations", e.g. getHolder(null) gives
    // RecipientIdentity(Tenant.class, "organizations"), while getHolder("t1") keeps "t1".
    public RecipientIdentity getHolder(String tenantId) {
        if (tenantId == null) {
            tenantId = "organizations";
        }
        return new RecipientIdentity(Tenant.class, tenantId);
    }
}
