/*
 * Stand-in for the host server's users REST service (com.brirenex.jasperserver), the bean the parts name
 * usersJaxrsService: lists, stores and removes the users of an organization in the host's user service
 * (mtUserAuthorityService), removal through the program's user and role service; their attributes through the
 * program's user attributes service.
 */
package com.brirenex.jasperserver.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ProfileAttributeImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;
import com.brirenex.jasperserver.dto.authority.ClientUser;
import com.brirenex.jasperserver.dto.authority.ClientUserAttribute;
import com.brirenex.jasperserver.dto.authority.UserAttributesListWrapper;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.GenericAttributesService;
import com.brirenex.jasperserver.remote.services.impl.UserAndRoleServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

/**
 * Lists answer 204 when empty and 200 with the page otherwise; a put answers 201 when it creates and 200 when it
 * replaces; an unknown organization, user or attribute is a ResourceNotFoundException.
 */
public class InMemoryUsersJaxrsService implements UsersJaxrsService {

    private InMemoryUserAuthorityService userAuthorityService;
    private TenantService tenantService;
    private GenericAttributesService<User> userAttributesService;
    private UserAndRoleServiceImpl userAndRoleService;

    public void setUserAttributesService(GenericAttributesService<User> userAttributesService) {
        this.userAttributesService = userAttributesService;
    }

    public void setUserAndRoleService(UserAndRoleServiceImpl userAndRoleService) {
        this.userAndRoleService = userAndRoleService;
    }

    public void setUserAuthorityService(InMemoryUserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public Response getUsers(int startIndex, int maxRecords, String tenantId, Boolean includeSubOrgs, Boolean hasAllRequiredRoles,
            String search, List<String> requiredRoleNames) {
        Set<String> tenantIds = new HashSet<String>(Collections.singleton(requireTenant(tenantId)));
        if (Boolean.TRUE.equals(includeSubOrgs)) {
            tenantIds.addAll(tenantService.getAllSubTenantIdList(null, tenantId));
        }
        List<ClientUser> found = new ArrayList<ClientUser>();
        for (User user : userAuthorityService.getTenantUsers(null, tenantIds, search)) {
            if (hasRequiredRoles(user, requiredRoleNames, Boolean.TRUE.equals(hasAllRequiredRoles))) {
                found.add(toClient(user));
            }
        }
        found = page(found, startIndex, maxRecords);
        return found.isEmpty() ? Response.noContent().build() : Response.ok(new GenericEntity<List<ClientUser>>(found) { }).build();
    }

    public Response getPropertiesOfUser(String name, String tenantId) {
        return Response.ok(toClient(requireUser(name, tenantId))).build();
    }

    public Response putUser(ClientUser clientUser, String name, String tenantId) {
        requireTenant(tenantId);
        User user = userAuthorityService.getUser(null, name, tenantId);
        boolean created = user == null;
        if (created) {
            user = new UserImpl();
            user.setUsername(name);
            user.setTenantId(tenantId);
            user.setEnabled(true);
        }
        if (clientUser.getFullName() != null) user.setFullName(clientUser.getFullName());
        if (clientUser.getEmailAddress() != null) user.setEmailAddress(clientUser.getEmailAddress());
        if (clientUser.getPassword() != null) user.setPassword(clientUser.getPassword());
        if (clientUser.getEnabled() != null) user.setEnabled(clientUser.getEnabled());
        userAuthorityService.putUser(null, user);
        return Response.status(created ? Response.Status.CREATED : Response.Status.OK).entity(toClient(user)).build();
    }

    public Response deleteUser(String name, String tenantId) {
        requireUser(name, tenantId);
        userAndRoleService.deleteUser(name, tenantId);
        return Response.noContent().build();
    }

    public Response getAttributesOfUser(int startIndex, int limit, String name, String tenantId, Set<String> attrNames) {
        List<ClientUserAttribute> found = new ArrayList<ClientUserAttribute>();
        for (ProfileAttribute profileAttribute : userAttributesService.getAttributes(requireUser(name, tenantId))) {
            if (attrNames == null || attrNames.isEmpty() || attrNames.contains(profileAttribute.getAttrName())) {
                found.add(toClient(profileAttribute));
            }
        }
        found = page(found, startIndex, limit);
        return found.isEmpty() ? Response.noContent().build()
                : Response.ok(new UserAttributesListWrapper().setProfileAttributes(found)).build();
    }

    public Response putAttributes(List<ClientUserAttribute> attributes, String name, String tenantId) {
        User user = requireUser(name, tenantId);
        for (ProfileAttribute attribute : userAttributesService.getAttributes(user)) {
            userAttributesService.deleteAttribute(user, attribute);
        }
        for (ClientUserAttribute attribute : attributes) {
            userAttributesService.putAttribute(user, toServer(attribute.getName(), attribute));
        }
        return getAttributesOfUser(0, 0, name, tenantId, null);
    }

    public Response deleteAttributes(String name, String tenantId, Set<String> attrNames) {
        User user = requireUser(name, tenantId);
        for (ProfileAttribute attribute : userAttributesService.getAttributes(user)) {
            if (attrNames == null || attrNames.isEmpty() || attrNames.contains(attribute.getAttrName())) {
                userAttributesService.deleteAttribute(user, attribute);
            }
        }
        return Response.noContent().build();
    }

    public Response getSpecificAttributeOfUser(String name, String tenantId, String attrName) {
        return Response.ok(toClient(requireAttribute(requireUser(name, tenantId), attrName))).build();
    }

    public Response putAttribute(ClientUserAttribute attribute, String name, String tenantId, String attrName) {
        User user = requireUser(name, tenantId);
        boolean created = userAttributesService.getAttribute(user, attrName) == null;
        ProfileAttribute stored = toServer(attrName, attribute);
        userAttributesService.putAttribute(user, stored);
        return Response.status(created ? Response.Status.CREATED : Response.Status.OK).entity(toClient(stored)).build();
    }

    public Response deleteAttribute(String name, String tenantId, String attrName) {
        User user = requireUser(name, tenantId);
        userAttributesService.deleteAttribute(user, requireAttribute(user, attrName));
        return Response.noContent().build();
    }

    private String requireTenant(String tenantId) {
        if (tenantService.getTenant(null, tenantId) == null) {
            throw new ResourceNotFoundException(tenantId);
        }
        return tenantId;
    }

    private User requireUser(String name, String tenantId) {
        User user = userAuthorityService.getUser(null, name, tenantId);
        if (user == null) {
            throw new ResourceNotFoundException(name);
        }
        return user;
    }

    private ProfileAttribute requireAttribute(User user, String attrName) {
        ProfileAttribute attribute = userAttributesService.getAttribute(user, attrName);
        if (attribute == null) {
            throw new ResourceNotFoundException(attrName);
        }
        return attribute;
    }

    private static boolean hasRequiredRoles(User user, List<String> requiredRoleNames, boolean all) {
        if (requiredRoleNames == null || requiredRoleNames.isEmpty()) {
            return true;
        }
        Set<String> roleNames = new HashSet<String>();
        for (Role role : user.getRoles()) {
            roleNames.add(role.getRoleName());
        }
        return all ? roleNames.containsAll(requiredRoleNames) : !Collections.disjoint(roleNames, requiredRoleNames);
    }

    static <T> List<T> page(List<T> found, int startIndex, int maxRecords) {
        int from = Math.min(Math.max(startIndex, 0), found.size());
        int to = maxRecords > 0 ? Math.min(from + maxRecords, found.size()) : found.size();
        return new ArrayList<T>(found.subList(from, to));
    }

    static Response list(List<?> found) {
        return found.isEmpty() ? Response.noContent().build() : Response.ok(found).build();
    }

    private static ClientUser toClient(User user) {
        return new ClientUser().setUsername(user.getUsername()).setFullName(user.getFullName())
                .setEmailAddress(user.getEmailAddress()).setEnabled(user.isEnabled()).setTenantId(user.getTenantId());
    }

    private static ClientUserAttribute toClient(ProfileAttribute attribute) {
        ClientUserAttribute client = new ClientUserAttribute();
        client.setName(attribute.getAttrName()).setValue(attribute.getAttrValue());
        return client;
    }

    private static ProfileAttribute toServer(String name, ClientUserAttribute attribute) {
        ProfileAttributeImpl stored = new ProfileAttributeImpl();
        stored.setAttrName(name);
        stored.setAttrValue(attribute.getValue());
        return stored;
    }
}
