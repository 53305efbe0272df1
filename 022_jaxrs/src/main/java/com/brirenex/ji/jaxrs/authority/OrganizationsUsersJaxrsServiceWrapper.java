/*
 * Serves the users of one organization and each user's attributes under the same path. The user
 * endpoints pass the tenantId path segment, together with the user name, paging or body, straight
 * to UsersJaxrsService. The attribute endpoints first resolve the user from name and tenantId with
 * UserAttributesJaxrsService.generateRecipient, then call the matching method on that same
 * service. Both services are injected by bean name, the class keeps no state of its own, and every
 * handler returns the delegate's Response unchanged.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.authority.ClientUser;
import com.brirenex.jasperserver.dto.authority.ClientUserAttribute;
import com.brirenex.jasperserver.dto.authority.UserAttributesListWrapper;
import com.brirenex.jasperserver.jaxrs.authority.UserAttributesJaxrsService;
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
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/organizations/{tenantId}/users")
public class OrganizationsUsersJaxrsServiceWrapper {

    @Resource(name = "usersJaxrsService")
    private UsersJaxrsService service;

    @Resource(name = "userAttributesJaxrsService")
    private UserAttributesJaxrsService attributesJaxrsService;

    @GET
    @Produces({"application/xml", "application/json"})
    public Response getUsers(@QueryParam("maxRecords") int maxRecords,
                             @QueryParam("offset") Integer startIndex,
                             @QueryParam("limit") Integer limit,
                             @PathParam("tenantId") String tenantId,
                             @QueryParam ("includeSubOrgs") Boolean allTenants,
                             @QueryParam ("hasAllRequiredRoles") Boolean hasAllRequiredRoles,
                             @QueryParam ("search") String username,
                             @QueryParam("q") String q,
                             @QueryParam("requiredRole") List<String> requredRoleNames)
    throws RemoteException {

        // "q" wins over "search" when both are sent, so ?search=ann&q=bob searches for "bob".
        if (q != null) username = q;
        // maxRecords is a primitive int, so a missing value arrives as 0; a supplied limit
        // replaces it, so ?maxRecords=50&limit=10 asks for 10.
        if (limit != null) maxRecords = limit;

        // Only the offset gets a default of 0; includeSubOrgs and hasAllRequiredRoles are passed
        // on as null when absent, and the service decides their meaning.
        return service.getUsers(startIndex == null ? 0 : startIndex, maxRecords, tenantId, allTenants, hasAllRequiredRoles, username, requredRoleNames);
    }

    @GET
    @Path ("/{name}")
    @Produces({"application/xml", "application/json"})
    public Response getPropertiesOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.getPropertiesOfUser(name, tenantId);
    }

    @PUT
    @Path ("/{name}")
    @Produces({"application/xml", "application/json"})
    public Response putUser(ClientUser clientUser, @PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        // The user name and tenant from the path go with the body, and the service decides how
        // they combine with any values inside clientUser.
        return service.putUser(clientUser, name, tenantId);
    }

    @DELETE
    @Path ("/{name}")
    public Response deleteUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        // Removal is keyed only by user name and tenant id from the path.
        return service.deleteUser(name, tenantId);
    }

    @GET
    @Path("/{name}/attributes")
    @Produces({"application/xml", "application/json"})
    public Response getAttributesOfUser(
            @PathParam ("name") String name,
            @PathParam ("tenantId") String tenantId,
            @QueryParam("name") Set<String> attrNames,
            @QueryParam("offset") Integer startIndex,
            @QueryParam("limit") Integer limit) throws RemoteException
    {
        // Here the path "name" is the user while the repeated query "name" values are attribute
        // names; the two come from different parts of the request. A missing offset or limit
        // becomes 0.
        User user = attributesJaxrsService.generateRecipient(name, tenantId);
        return attributesJaxrsService.getAttributesOfRecipient(startIndex == null ? 0 : startIndex, limit == null ? 0 : limit, user, attrNames);
    }

    @PUT
    @Path("/{name}/attributes")
    @Produces({"application/xml", "application/json"})
    @Consumes({"application/xml", "application/json"})
    public Response putAttributes(UserAttributesListWrapper newCollection, @PathParam ("name") String name, @PathParam ("tenantId") String tenantId) throws RemoteException {
        User user = attributesJaxrsService.generateRecipient(name, tenantId);
        // Only the body's profile attribute list reaches the service, so a request without a body
        // fails here with a NullPointerException.
        return attributesJaxrsService.putAttributes(newCollection.getProfileAttributes(), user);
    }

    @DELETE
    @Path("/{name}/attributes")
    public Response deleteAttributes(@PathParam ("name") String name, @PathParam("tenantId") String tenantId , @QueryParam("name") Set<String> attrNames) throws RemoteException {
        User user = attributesJaxrsService.generateRecipient(name, tenantId);
        // The query "name" values choose which attributes of the path-named user are removed.
        return attributesJaxrsService.deleteAttributes(user, attrNames);
    }

    @GET
    @Path("/{name}/attributes/{attrName}")
    @Produces({"application/xml", "application/json"})
    public Response getSpecificAttributeOfUser(@PathParam ("name") String name, @PathParam ("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        User user = attributesJaxrsService.generateRecipient(name, tenantId);
        return attributesJaxrsService.getSpecificAttributeOfRecipient(user, attrName);
    }

    @PUT
    @Path("/{name}/attributes/{attrName}")
    @Produces({"application/xml", "application/json"})
    public Response putAttribute(ClientUserAttribute attr, @PathParam ("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        User user = attributesJaxrsService.generateRecipient(name, tenantId);
        // The attribute name from the path is sent alongside the body's attribute, and the service
        // decides how the two relate.
        return attributesJaxrsService.putAttribute(attr, user, attrName);
    }

    @DELETE
    @Path("/{name}/attributes/{attrName}")
    public Response deleteAttribute(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        User user = attributesJaxrsService.generateRecipient(name, tenantId);
        // The user is resolved before deletion, so the attribute is removed from that user's own
        // attribute set.
        return attributesJaxrsService.deleteAttribute(user, attrName);
    }
}
