/*
 * Stand-in for the host server's /permissions REST resource (com.brirenex.jasperserver), which these parts plug into:
 * the permissions set on a repository URI, read and put through the permissions service; a recipient is written
 * "user:{id}" or "role:{id}", its id qualified by its organization as the recipient identity resolver makes it.
 */
package com.brirenex.jasperserver.jaxrs.permission;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentity;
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

    public void setPermissionsService(PermissionsServiceImpl permissionsService) {
        this.permissionsService = permissionsService;
    }

    public void setRecipientIdentityResolver(RecipientIdentityResolver recipientIdentityResolver) {
        this.recipientIdentityResolver = recipientIdentityResolver;
    }

    /**
     * The permissions on /{uri}, those of one recipient when it is given; 204 when there are none.
     */
    @GET
    @Path("/{uri: .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissions(@PathParam("uri") String uri, @QueryParam("recipient") String recipient) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (ObjectPermission permission : recipient == null ? permissionsService.getPermissions("/" + uri, null, null)
                : permissionsService.getPermissions("/" + uri, recipientClass(recipient), recipientId(recipient))) {
            found.add(toClient(permission));
        }
        return found.isEmpty() ? Response.noContent().build() : Response.ok(found).build();
    }

    /**
     * Body: {"recipient": "user:joe|org1", "mask": 30}. Answers 201 with the permission set.
     */
    @PUT
    @Path("/{uri: .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putPermission(@PathParam("uri") String uri, Map<String, Object> body) {
        String recipient = String.valueOf(body.get("recipient"));
        if (!(body.get("mask") instanceof Integer)) {
            throw new IllegalParameterValueException("mask", String.valueOf(body.get("mask")));
        }
        ObjectPermission permission = permissionsService.putPermission("/" + uri, recipientClass(recipient),
                recipientId(recipient), (Integer) body.get("mask"));
        return Response.status(Response.Status.CREATED).entity(toClient(permission)).build();
    }

    private Map<String, Object> toClient(ObjectPermission permission) {
        RecipientIdentity identity = recipientIdentityResolver.toIdentity(permission.getPermissionRecipient());
        Map<String, Object> client = new LinkedHashMap<String, Object>();
        client.put("uri", permission.getURI());
        client.put("recipient", (identity.getRecipientClass() == User.class ? "user:" : "role:") + identity.getId());
        client.put("mask", permission.getPermissionMask());
        return client;
    }

    private static Class<?> recipientClass(String recipient) {
        if (recipient.startsWith("user:")) {
            return User.class;
        }
        if (recipient.startsWith("role:")) {
            return Role.class;
        }
        throw new IllegalParameterValueException("recipient", recipient);
    }

    private static String recipientId(String recipient) {
        return recipient.substring(recipient.indexOf(':') + 1);
    }
}
