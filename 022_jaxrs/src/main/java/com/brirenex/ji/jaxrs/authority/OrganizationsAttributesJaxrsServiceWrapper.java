/*
 * Serves the attribute endpoints of one organization, letting callers read, replace and delete its
 * attributes as a list or one by one by name. Each handler first resolves the tenantId path
 * segment to a Tenant through the injected service's generateRecipient. It then hands that Tenant,
 * with the request's names, paging values or body, to the matching method of the same service and
 * returns that Response unchanged. The class holds no state of its own beyond the injected
 * service, and any RemoteException passes straight through to the JAX-RS runtime.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.dto.authority.ClientUserAttribute;
import com.brirenex.jasperserver.dto.authority.UserAttributesListWrapper;
import com.brirenex.jasperserver.jaxrs.authority.TenantAttributesJaxrsService;
import com.brirenex.jasperserver.remote.exception.RemoteException;

import java.util.Set;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/organizations/{tenantId}/attributes")
public class OrganizationsAttributesJaxrsServiceWrapper {

    /**
     * Injected by bean name and shared by every handler here, so swapping the bean changes how all
     * six endpoints resolve tenants and store attributes.
     */
    @Resource(name = "tenantAttributesJaxrsService")
    private TenantAttributesJaxrsService attributeService;

    @GET
    @Produces({"application/xml", "application/json"})
    public Response getAttributes(
            @PathParam ("tenantId") String tenantId,
            @QueryParam("name") Set<String> attrNames,
            @QueryParam("offset") Integer startIndex,
            @QueryParam("limit") Integer limit) throws RemoteException
    {
        Tenant recipient = attributeService.generateRecipient(tenantId);
        // A missing offset or limit becomes 0 before delegation, so GET ?name=a&name=b with
        // neither sends (0, 0, tenant, {a, b}); what a limit of 0 means is decided by the service.
        return attributeService.getAttributesOfRecipient(startIndex == null ? 0 : startIndex, limit == null ? 0 : limit, recipient, attrNames);
    }

    @PUT
    @Produces({"application/xml", "application/json"})
    @Consumes({"application/xml", "application/json"})
    public Response putAttributes(UserAttributesListWrapper newCollection, @PathParam("tenantId") String tenantId) throws RemoteException {
        Tenant recipient = attributeService.generateRecipient(tenantId);
        // Only the body's profile attribute list is forwarded, and a request without a body makes
        // newCollection null, so this call throws before the service is reached.
        return attributeService.putAttributes(newCollection.getProfileAttributes(), recipient);
    }

    @DELETE
    public Response deleteAttributes(@PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames) throws RemoteException {
        Tenant recipient = attributeService.generateRecipient(tenantId);
        // The names come from repeated "name" query parameters and select which attributes are
        // removed; the service decides what a request with no names does.
        return attributeService.deleteAttributes(recipient, attrNames);
    }

    @GET
    @Path("/{attrName}")
    @Produces({"application/xml", "application/json"})
    public Response getSpecificAttribute(@PathParam ("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        Tenant recipient = attributeService.generateRecipient(tenantId);
        return attributeService.getSpecificAttributeOfRecipient(recipient, attrName);
    }

    @PUT
    @Path("/{attrName}")
    @Produces({"application/xml", "application/json"})
    public Response putAttribute(ClientUserAttribute attr, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        Tenant recipient = attributeService.generateRecipient(tenantId);
        // The attribute name from the path is passed separately from the body, so the service
        // receives both and decides how they relate.
        return attributeService.putAttribute(attr, recipient, attrName);
    }

    @DELETE
    @Path("/{attrName}")
    public Response deleteAttribute(@PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        Tenant recipient = attributeService.generateRecipient(tenantId);
        return attributeService.deleteAttribute(recipient, attrName);
    }
}
