/*
 * Provides REST create, read, update, delete and list operations for tenants under /organizations.
 * Requests are converted between ClientTenant and Tenant by TenantConverter, and the work is
 * delegated to TenantRemoteService. getCurrentRoot supplies the caller's own tenant id, or
 * "organizations" when there is none. That id is the default search root and the default parent,
 * and it is refused as a target for update and delete. Listing pages the full result in memory and
 * reports Start-Index, Result-Count and Total-Count headers. Create and update rethrow the cause
 * of a JSException when it has one.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.authority.ClientTenant;
import com.brirenex.jasperserver.dto.authority.OrganizationsListWrapper;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ModificationNotAllowedException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.remote.resources.converters.TenantConverter;
import com.brirenex.ji.remote.services.TenantRemoteService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.context.annotation.Scope;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Path("/organizations")
@Scope("prototype")
public class OrganizationsJaxrsService {

    @Resource(name = "tenantRemoteService")
    TenantRemoteService service;
    @Resource(name = "tenantConverter")
    TenantConverter converter;

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getOrganizations(@QueryParam("q") String search,
                                     @QueryParam("rootTenantId") String rootTenantId,
                                     @QueryParam("sortBy") String sortBy,
                                     @QueryParam("offset") Integer startIndex,
                                     @QueryParam("limit") Integer limit,
                                     @QueryParam("maxDepth") Integer maxDepth,
                                     @QueryParam("includeParents") Boolean includeParents) throws ErrorDescriptorException {


        // A missing or empty root makes the search start at the caller's own tenant.
        if (rootTenantId == null || "".equals(rootTenantId))
            rootTenantId = getCurrentRoot();

        if (startIndex == null)
            startIndex = 0;

        if (maxDepth == null)
            maxDepth = 0;

        // Absent parameters reach the service as maxDepth 0 and includeParents false; sortBy and
        // search are passed unchanged.
        List<Tenant> tenantList = service.getSubTenantsList(search, rootTenantId, maxDepth, includeParents != null ? includeParents : false, sortBy);
        Response response;
        if(tenantList != null && !tenantList.isEmpty()){
            final int totalCount = tenantList.size();
            // Only an offset beyond the size clears the list. An offset equal to the size falls
            // through to subList(size, size), which is also empty, e.g. with 5 tenants and offset
            // 5.
            if (totalCount < startIndex) {
                tenantList.clear();
            } else if (limit!=null){
                // Clamps the page end to the size, e.g. with 10 tenants, offset 8 and limit 5, 13
                // > 10 gives subList(8, 10), which is 2 tenants.
                if (startIndex+limit > totalCount)
                    tenantList = tenantList.subList(startIndex, totalCount);
                else
                    tenantList = tenantList.subList(startIndex, startIndex+limit);
            }
            else  if (startIndex > 0)
                tenantList = tenantList.subList(startIndex, totalCount);

            List<ClientTenant> clientTenantList = new ArrayList<ClientTenant>(tenantList.size());

            for (Tenant tenant: tenantList) {
                clientTenantList.add(converter.toClient(tenant, null));
            }
            // An empty page still answers 204 with the paging headers, and Total-Count keeps the
            // full size, e.g. 5 tenants at offset 7 give Start-Index 7, Result-Count 0 and
            // Total-Count 5.
            if (tenantList.size() == 0)
                response = Response.status(Response.Status.NO_CONTENT).header("Start-Index", startIndex).header("Result-Count", tenantList.size()).header("Total-Count", totalCount).build();
            else response = Response.ok().entity(new OrganizationsListWrapper(clientTenantList)).header("Start-Index", startIndex).header("Result-Count", tenantList.size()).header("Total-Count", totalCount).build();
        } else response = Response.status(Response.Status.NO_CONTENT).header("Start-Index", startIndex).header("Result-Count", 0).header("Total-Count", 0).build();
        return response;
    }

    @GET
    @Path("/{tenantId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getOrganization(@PathParam("tenantId") String tenantId) throws ErrorDescriptorException {
        // An unknown id ends in ResourceNotFoundException rather than an empty 200 response.
        Tenant res = service.getTenant(tenantId);
        if (res != null) {
            return Response.ok(converter.toClient(res, null)).build();
        } else throw new ResourceNotFoundException(tenantId);
    }

    /**
     * createDefaultUsers is true unless the query parameter says otherwise.
     */
    @POST
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putOrganization(ClientTenant organization, @DefaultValue("true") @QueryParam("createDefaultUsers") boolean createDefaultUsers) throws Throwable {
        // A new tenant without a parent id becomes a child of the caller's root.
        if (organization.getParentId() == null || "".equals(organization.getParentId())) {
            organization.setParentId(getCurrentRoot());
        }
        // Unwrapping the cause may throw any Throwable, which is why the method declares throws
        // Throwable.
        try {
            service.putTenant(converter.toServer(organization, null), createDefaultUsers);
        }catch (com.brirenex.jasperserver.api.JSException jse){
        //rethrow the underlying cause if there is one
           throw jse.getCause()==null?jse:jse.getCause();
        }
        // Answers 201 with the request body as received, with its parent id possibly filled in,
        // not with an object read back from the service.
        return Response.status(Response.Status.CREATED).entity(organization).build();
    }

    @PUT
    @Path("/{tenantId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putOrganization(ClientTenant organization, @PathParam("tenantId") String tenantId) throws Throwable {
        // The caller's own root cannot be changed; for a caller with no authentication or tenant
        // id, "organizations" is the protected id.
        if(getCurrentRoot().equals(tenantId))
            throw new ModificationNotAllowedException(tenantId);
        // The path id replaces any id given in the body.
        organization.setId(tenantId);
        // PUT to an unknown id creates the tenant through the POST handler with default users, so
        // the response is 201 rather than 200.
        if (service.getTenant(tenantId) == null) {
            return putOrganization(organization, true);
        }
        Tenant serverObject = converter.toServer(organization, null);
        try {
            service.updateTenant(serverObject);
        } catch (com.brirenex.jasperserver.api.JSException jse){
        //rethrow the underlying cause if there is one
           throw jse.getCause()==null?jse:jse.getCause();
        }
        // Returns the converted server object that was sent to updateTenant, not the raw request
        // body.
        return Response.ok().entity(converter.toClient(serverObject, null)).build();
    }

    @DELETE
    @Path("/{tenantId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response deleteOrganization(@PathParam("tenantId") String tenantId) throws ErrorDescriptorException {
        // Deleting the caller's root is rejected as an illegal id value, while PUT rejects the
        // same id as a modification that is not allowed.
        if(getCurrentRoot().equals(tenantId))
            throw new IllegalParameterValueException("id", tenantId);
        service.deleteTenant(tenantId);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Takes the tenant id of the authenticated principal as a User. When there is no
     * authentication, or the tenant id is null, it returns "organizations".
     */
    private String getCurrentRoot() {
        final String currentRoot = SecurityContextHolder.getContext().getAuthentication()!=null?
                ((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId():null;
        return currentRoot==null?"organizations":currentRoot;
    }
}
