/*
 * Exposes user administration scoped to one organization: every handler takes the tenant id from
 * the URL path, plus the user name, attribute names or request body, and passes them unchanged to
 * the injected users service, returning that service's Response as-is. Status codes, payloads and
 * errors, since RemoteException is propagated, all come from the delegate. The only state is the
 * injected service field, shared by all handlers.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.client.ProfileAttributeImpl;
import com.brirenex.jasperserver.jaxrs.authority.UserProperties;
import com.brirenex.jasperserver.jaxrs.authority.UsersJaxrsService;
import com.brirenex.jasperserver.remote.exception.RemoteException;

import java.util.List;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/organizations/{tenantId}/users")
public class OrganizationsUsersJaxrsServiceWrapper {
    /**
     * Injected by bean name; a handler called before injection would fail on a null reference.
     */
    @Resource(name = "usersJaxrsService")
    private UsersJaxrsService service;

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getUsers(@QueryParam("maxRecords") int maxRecords,
                             @PathParam("tenantId") String tenantId,
                             @QueryParam("includeSubOrgs") Boolean includeSubOrgs,
                             @QueryParam("hasAllRequiredRoles") Boolean hasAllRequiredRoles,
                             @QueryParam("search") String search, @QueryParam("requiredRole") List<String> requredRoleNames) throws RemoteException {
        return service.getUsers(maxRecords, tenantId, includeSubOrgs, hasAllRequiredRoles, search, requredRoleNames);
    }

    /**
     * The default {name} template matches a single path segment, so a user name containing a slash
     * cannot reach this method.
     */
    @GET
    @Path("/{name}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getPropertiesOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.getPropertiesOfUser(name, tenantId);
    }

    @PUT
    @Path("/{name}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putUser(UserProperties userProperties, @PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.putUser(userProperties, name, tenantId);
    }

    @DELETE
    @Path("/{name}")
    public Response deleteUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.deleteUser(name, tenantId);
    }

    /**
     * The path parameter "name" is the user, while the query parameter also called "name" collects
     * attribute names into a Set, so repeated names collapse. An absent parameter binds as an
     * empty set, and the delegate decides what that selects.
     */
    @GET
    @Path("/{name}/attributes")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getAttributesOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames) throws RemoteException {
        return service.getAttributesOfUser(name, tenantId, attrNames);
    }

    /**
     * The request body becomes the list of attributes for the user; whether they replace or merge
     * with existing ones is decided by the delegate.
     */
    @PUT
    @Path("/{name}/attributes")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putAttributes(List<ProfileAttributeImpl> newCollection, @PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.putAttributes(newCollection, name, tenantId);
    }

    /**
     * Attribute names arrive as repeated ?name= query parameters, with the same binding as
     * getAttributesOfUser.
     */
    @DELETE
    @Path("/{name}/attributes")
    public Response deleteAttributes(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames) throws RemoteException {
        return service.deleteAttributes(name, tenantId, attrNames);
    }

    /**
     * Addresses one attribute by a path segment instead of the query set.
     */
    @GET
    @Path("/{name}/attributes/{attrName}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSpecificAttributeOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        return service.getSpecificAttributeOfUser(name, tenantId, attrName);
    }

    /**
     * attrName comes from the path while attr is the body, so the two can disagree; reconciling
     * them is left to putAttribute in the delegate.
     */
    @PUT
    @Path("/{name}/attributes/{attrName}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putAttribute(ProfileAttributeImpl attr, @PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        return service.putAttribute(attr, name, tenantId, attrName);
    }

    @DELETE
    @Path("/{name}/attributes/{attrName}")
    public Response deleteAttribute(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        return service.deleteAttribute(name, tenantId, attrName);
    }
}
