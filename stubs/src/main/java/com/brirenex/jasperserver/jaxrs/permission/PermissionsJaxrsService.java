/*
 * Stand-in for the host server's /permissions REST resource (com.brirenex.jasperserver), which these parts plug into:
 * the permissions set on a repository URI, read and put through the permissions service; a recipient is named by its
 * URI, "user:/{path}" or "role:/{path}", read by the permission recipient resolver and written by the recipient
 * identity resolver (both multi-tenant: "/{organization}/{name}" under an organization).
 */
package com.brirenex.jasperserver.jaxrs.permission;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentity;
import com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentityResolver;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentityResolver;
import com.brirenex.jasperserver.remote.services.impl.PermissionsServiceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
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
@Path("/permissions")
public class PermissionsJaxrsService {

    private PermissionsServiceImpl permissionsService;
    private RecipientIdentityResolver recipientIdentityResolver;
    private PermissionsRecipientIdentityResolver recipientUriResolver;

    public void setPermissionsService(PermissionsServiceImpl permissionsService) {
        this.permissionsService = permissionsService;
    }

    public void setRecipientIdentityResolver(RecipientIdentityResolver recipientIdentityResolver) {
        this.recipientIdentityResolver = recipientIdentityResolver;
    }

    public void setRecipientUriResolver(PermissionsRecipientIdentityResolver recipientUriResolver) {
        this.recipientUriResolver = recipientUriResolver;
    }

    /**
     * The permissions on /{uri}, those of one recipient when it is given; 204 when there are none.
     */
    @GET
    @Path("/{uri: .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissions(@PathParam("uri") String uri, @QueryParam("recipient") String recipient) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        PermissionsRecipientIdentity identity = recipient == null ? null : recipientUriResolver.toIdentity(recipient);
        for (ObjectPermission permission : permissionsService.getPermissions("/" + uri,
                identity == null ? null : identity.getRecipientClass(), identity == null ? null : identity.getId())) {
            found.add(toClient(permission));
        }
        return found.isEmpty() ? Response.noContent().build() : Response.ok(found).build();
    }

    /**
     * Body: {"recipient": "user:/org1/joe", "mask": 30}. Answers 201 with the permission set.
     */
    @PUT
    @Path("/{uri: .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putPermission(@PathParam("uri") String uri, Map<String, Object> body) {
        PermissionsRecipientIdentity identity = recipientUriResolver.toIdentity(String.valueOf(body.get("recipient")));
        if (!(body.get("mask") instanceof Integer)) {
            throw new IllegalParameterValueException("mask", String.valueOf(body.get("mask")));
        }
        ObjectPermission permission = permissionsService.putPermission("/" + uri, identity.getRecipientClass(),
                identity.getId(), (Integer) body.get("mask"));
        return Response.status(Response.Status.CREATED).entity(toClient(permission)).build();
    }

    private Map<String, Object> toClient(ObjectPermission permission) {
        Object recipient = permission.getPermissionRecipient();
        Map<String, Object> client = new LinkedHashMap<String, Object>();
        client.put("uri", permission.getURI());
        client.put("recipient", (recipient instanceof User ? "user:/" : "role:/") + recipientIdentityResolver.toIdentityUri(recipient));
        client.put("mask", permission.getPermissionMask());
        return client;
    }
}
