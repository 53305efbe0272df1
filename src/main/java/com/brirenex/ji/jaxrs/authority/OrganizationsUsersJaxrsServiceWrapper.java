/*
 * Exposes user and user-attribute REST endpoints scoped to one organization, taking the tenant id
 * from the request path. Each handler passes its path, query and body values, with that tenant id,
 * to the injected users service and returns that service's Response unchanged. Only the two list
 * endpoints do any work of their own, filling in paging defaults and choosing between alternative
 * query parameters before they delegate.
 */
package com.brirenex.ji.jaxrs.authority;

import com.brirenex.jasperserver.dto.authority.ClientUser;
import com.brirenex.jasperserver.dto.authority.ClientUserAttribute;
import com.brirenex.jasperserver.dto.authority.UserAttributesListWrapper;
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

/**
 * Wrapper of users jaxrs service for proper specifying of extended tenant url.
 */
@Component
@Path("/organizations/{tenantId}/users")
public class OrganizationsUsersJaxrsServiceWrapper {

    /**
     * Looked up by the bean name "usersJaxrsService" rather than by type, and shared by every
     * handler below.
     */
    @Resource(name = "usersJaxrsService")
    private UsersJaxrsService service;

    /**
     * Because maxRecords is a primitive int, JAX-RS binds an absent maxRecords parameter to 0.
     * Each requiredRole occurrence in the query adds one entry to the role list.
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getUsers(@QueryParam("maxRecords") int maxRecords,
                             @QueryParam("offset") Integer startIndex,
                             @QueryParam("limit") Integer limit,
                             @PathParam("tenantId") String tenantId,
                             @QueryParam("includeSubOrgs") Boolean includeSubOrgs,
                             @QueryParam("hasAllRequiredRoles") Boolean hasAllRequiredRoles,
                             @QueryParam("search") String search,
                             @QueryParam("q") String q,
                             @QueryParam("requiredRole") List<String> requredRoleNames) throws RemoteException {

        // Both overrides must run before the call: q replaces search and limit replaces
        // maxRecords. For example, ?maxRecords=10&limit=5&search=a&q=b sends 5 records and search
        // "b", with startIndex 0 because offset is absent.
        if(q != null) search = q;
        if(limit != null) maxRecords = limit;

        // A missing offset becomes 0, but includeSubOrgs and hasAllRequiredRoles are passed
        // through as null when they are absent.
        return service.getUsers(startIndex == null ? 0 : startIndex,
                                maxRecords, tenantId, includeSubOrgs, hasAllRequiredRoles, search,
                requredRoleNames);
    }

    /**
     * Reads a single user, identified by name within the tenant from the path.
     */
    @GET
    @Path("/{name}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getPropertiesOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.getPropertiesOfUser(name, tenantId);
    }

    /**
     * The unannotated ClientUser parameter receives the request body, while the target user's name
     * comes from the path.
     */
    @PUT
    @Path("/{name}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putUser(final ClientUser clientUser, @PathParam("name") final String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.putUser(clientUser, name, tenantId);
    }

    /**
     * Removes the named user within the path tenant.
     */
    @DELETE
    @Path("/{name}")
    public Response deleteUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        return service.deleteUser(name, tenantId);
    }

    /**
     * A repeated name query parameter is gathered into a Set, so duplicate names count once. A
     * missing offset or limit is sent as 0, e.g. ?limit=3 gives startIndex 0 and limit 3.
     */
    @GET
    @Path("/{name}/attributes")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getAttributesOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames, @QueryParam("offset") Integer startIndex, @QueryParam("limit")Integer limit) throws RemoteException {
        return service.getAttributesOfUser(startIndex == null ? 0 : startIndex,
                limit == null ? 0 : limit,
                name, tenantId, attrNames);
    }

    @PUT
    @Path("/{name}/attributes")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putAttributes(UserAttributesListWrapper newCollection, @PathParam("name") final String name, @PathParam("tenantId") String tenantId) throws RemoteException {
        // Only the profile attribute list is taken from the wrapper body and passed on.
        return service.putAttributes(newCollection.getProfileAttributes(), name, tenantId);
    }

    @DELETE
    @Path("/{name}/attributes")
    public Response deleteAttributes(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @QueryParam("name") Set<String> attrNames) throws RemoteException {
        // attrNames comes from repeated name query parameters, exactly as in the attribute listing
        // above.
        return service.deleteAttributes(name, tenantId, attrNames);
    }

    @GET
    @Path("/{name}/attributes/{attrName}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSpecificAttributeOfUser(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        // The attribute name is a path segment here, not a query parameter.
        return service.getSpecificAttributeOfUser(name, tenantId, attrName);
    }

    @PUT
    @Path("/{name}/attributes/{attrName}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putAttribute(ClientUserAttribute attr, @PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        // The body attribute and the attrName path segment are passed separately.
        return service.putAttribute(attr, name, tenantId, attrName);
    }

    @DELETE
    @Path("/{name}/attributes/{attrName}")
    public Response deleteAttribute(@PathParam("name") String name, @PathParam("tenantId") String tenantId, @PathParam("attrName") String attrName) throws RemoteException {
        // Deletes the attribute named by the last path segment.
        return service.deleteAttribute(name, tenantId, attrName);
    }

}
