/*
 * Handles the organization endpoints, turning list, fetch, create, update and delete requests into
 * TenantRemoteService calls and mapping between server Tenant objects and client ClientTenant
 * objects with TenantConverter. When a request leaves out a root or parent, getCurrentRoot fills
 * it with the signed-in user's tenant id, or "organizations" when there is no authentication or
 * tenant id. Listing fetches the whole matching sub-tenant list and cuts the requested page from
 * it in memory, reporting the paging in the Start-Index, Result-Count and Total-Count headers. The
 * caller's own root tenant cannot be updated or deleted, and service failures wrapped in
 * JSException are rethrown as their cause.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.authority.ClientTenant;
import com.brirenex.jasperserver.dto.authority.OrganizationsListWrapper;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ModificationNotAllowedException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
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
import javax.ws.rs.core.Response;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Path("/organizations")
public class OrganizationsJaxrsService {

    @Resource(name = "tenantRemoteService")
    TenantRemoteService service;

    @Resource(name = "tenantConverter")
    TenantConverter converter;

    @GET
    @Produces({"application/xml", "application/json"})

    public Response getOrganizations(
            @QueryParam("q") String search,
            @QueryParam ("rootTenantId") String rootTenantId,
            @QueryParam ("offset") Integer startIndex,
            @QueryParam ("limit") Integer limit,
            @QueryParam ("maxDepth") Integer maxDepth,
            @QueryParam ("includeParents") Boolean includeParents
    ) throws RemoteException{

        // A missing or empty rootTenantId scopes the search to the caller's own root tenant.
        if (rootTenantId == null || "".equals(rootTenantId)) rootTenantId = getCurrentRoot();

        if (startIndex == null) startIndex = 0;
        if (maxDepth == null) maxDepth = 0;

        Response response;

        // A missing includeParents counts as false and a missing maxDepth as 0; how depth 0 is
        // read is up to the service.
        List<Tenant> tenantList = service.getSubTenantsList(search, rootTenantId, maxDepth, includeParents != null ? includeParents : false);

        // No matches at all give 204 with both counts at 0, echoing the requested start index.
        if (tenantList == null || tenantList.isEmpty()){
            response = Response.status(Response.Status.NO_CONTENT)
                    .header("Start-Index", startIndex)
                    .header("Result-Count", 0)
                    .header("Total-Count", 0)
                    .build();
        } else {
            int totalCount = tenantList.size();

            // Example with 10 tenants: offset 4, limit 3 gives subList(4, 7) with 3 results;
            // offset 8, limit 5 is capped to subList(8, 10); offset 12 empties the list. Offset 10
            // yields an empty subList(10, 10).
            if (totalCount < startIndex) tenantList.clear();
            else if (limit != null){
                if (startIndex + limit > totalCount) tenantList = tenantList.subList(startIndex, totalCount);
                else tenantList = tenantList.subList(startIndex, startIndex + limit);
            } else {
                if (startIndex > 0) tenantList = tenantList.subList(startIndex, totalCount);
            }

            // Each tenant on the page is converted on its own with a null second argument to the
            // converter.
            List<ClientTenant> clientTenantList = new ArrayList<ClientTenant>(tenantList.size());
            for(Tenant tenant : tenantList) clientTenantList.add(converter.toClient(tenant, null));
            // An empty page, from an offset at or past the end or a limit of 0, still answers 204,
            // but Total-Count keeps the real match count so clients can page back.
            if (tenantList.size() == 0) {
                response = Response.status(Response.Status.NO_CONTENT)
                        .header("Start-Index", startIndex)
                        .header("Result-Count", tenantList.size())
                        .header("Total-Count", totalCount).build();
            } else response = Response.ok()
                    .entity(new OrganizationsListWrapper(clientTenantList))
                    .header("Start-Index", startIndex)
                    .header("Result-Count", tenantList.size())
                    .header("Total-Count", totalCount).build();
        }

        return response;
    }

    @GET
    @Path ("/{tenantId}")
    @Produces({"application/xml", "application/json"})
    public Response getOrganization(@PathParam("tenantId") String tenantId) throws RemoteException{

        Tenant res = service.getTenant(tenantId);

        if (res == null){
            // An unknown id becomes a not-found error carrying that id, not an empty 200.
            throw new ResourceNotFoundException(tenantId);
        }

        return Response.ok(converter.toClient(res, null)).build();
    }

    @POST
    @Produces({"application/xml", "application/json"})
    @Consumes({"application/xml", "application/json"})
    public Response putOrganization(ClientTenant organization, @DefaultValue ("true") @QueryParam ("createDefaultUsers") boolean createDefaultUsers)
            throws Throwable {

        // Without a parent id the new organization is created directly under the caller's root.
        if (organization.getParentId() == null || "".equals(organization.getParentId())) organization.setParentId(getCurrentRoot());

        try {
            service.putTenant(converter.toServer(organization, null), createDefaultUsers);
        } catch (final JSException jse){
            // Unwrapping the cause means the client sees the underlying failure type; this is also
            // why the method declares Throwable.
            throw jse.getCause() == null ? jse : jse.getCause();
        } // rethrow unwrapped exception
        // The 201 body is the request's own object, with any filled-in parent id, not a value read
        // back from the service.
        return Response.status(Response.Status.CREATED).entity(organization).build();
    }

    @PUT
    @Path ("/{tenantId}")
    @Produces({"application/xml", "application/json"})
    @Consumes({"application/xml", "application/json"})
    public Response putOrganization(ClientTenant organization, @PathParam ("tenantId") String tenantId)
            throws Throwable {
        // The caller may not modify the root tenant they belong to.
        if (getCurrentRoot().equals(tenantId)) throw new ModificationNotAllowedException(tenantId);

        // The id in the path overrides any id in the body.
        organization.setId(tenantId);

        // An id that does not exist yet is created through the POST handler with default users, so
        // this PUT can answer 201 instead of 200.
        if (service.getTenant(tenantId) == null) return putOrganization(organization, true);

        Tenant serverObject = converter.toServer(organization, null);
        try {
            service.updateTenant(serverObject);
        } catch (final JSException jse){
            throw jse.getCause() == null ? jse : jse.getCause();
        } // rethrow unwrapped exception

        // The response is built from the converted object that was sent to updateTenant, not
        // re-read from the service.
        return Response.ok().entity(converter.toClient(serverObject, null)).build();
    }

    @DELETE
    @Path ("/{tenantId}")
    @Produces({"application/xml", "application/json"})
    public Response deleteOrganization(@PathParam ("tenantId") String tenantId) throws RemoteException{
        // Deleting the caller's own root is rejected as an illegal value for "id".
        if (getCurrentRoot().equals(tenantId)) throw new IllegalParameterValueException("id", tenantId);

        service.deleteTenant(tenantId);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    private String getCurrentRoot(){

        // Assumes the authenticated principal is a User; its tenant id names the root.
        String currentRoot = SecurityContextHolder.getContext().getAuthentication() != null ?
                ((User)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId() : null;
        return currentRoot == null ? "organizations" : currentRoot;
    }
}
