/*
 * Exposes role administration for one organization by passing the path tenant id, role name, query
 * filters or request body unchanged to the injected roles service and returning its Response
 * directly.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.jaxrs.authority.RolesJaxrsService;
import com.brirenex.jasperserver.remote.exception.RemoteException;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/organizations/{tenantId}/roles")
public class OrganizationsRolesJaxrsServiceWrapper {
    @Resource(name = "rolesJaxrsService")
    private RolesJaxrsService service;

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getRoles(@QueryParam("maxRecords") int maxRecords,
                             @PathParam("tenantId") String tenantId,
                             @QueryParam("includeSubOrgs") Boolean includeSubOrgs,
                             @QueryParam("search") String search) throws RemoteException {
        return service.getRoles(maxRecords, tenantId, includeSubOrgs, search);
    }

    /**
     * Overloads the list method by arity; JAX-RS tells them apart only by path, and this one
     * matches a single /{name} segment.
     */
    @GET
    @Path("/{name}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getRoles(@PathParam("name") String name, @PathParam("tenantId") String tenantId)
            throws RemoteException {
        return service.getRoles(name, tenantId);
    }

    @DELETE
    @Path("/{name}")
    public Response deleteRole(@PathParam("name") String name, @PathParam("tenantId") String tenantId)
            throws RemoteException {
        return service.deleteRole(name, tenantId);
    }

    /**
     * The body role and the path name are passed separately, so the delegate can rename the role
     * addressed by name.
     */
    @PUT
    @Path("/{name}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response updateRole(RoleImpl newRole, @PathParam("name") String name, @PathParam("tenantId") String tenantId)
            throws RemoteException {
        return service.updateRole(newRole, name, tenantId);
    }
}
