/*
 * Stand-in for the host server's roles REST service (com.brirenex.jasperserver), the bean the parts name
 * rolesJaxrsService: lists, stores and removes the roles of an organization in the host's user service
 * (mtUserAuthorityService); one role is found, renamed and removed through the program's user and role service.
 */
package com.brirenex.jasperserver.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.impl.UserAndRoleServiceImpl;
import com.brirenex.jasperserver.remote.common.RoleSearchCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * A list answers 204 when empty; a put creates the role (201) or replaces it, under its new name if the body
 * gives one (200); an unknown organization or role is a ResourceNotFoundException.
 */
public class InMemoryRolesJaxrsService implements RolesJaxrsService {

    private InMemoryUserAuthorityService userAuthorityService;
    private TenantService tenantService;
    private MultiTenancyConfiguration multiTenancyConfiguration;
    private UserAndRoleServiceImpl userAndRoleService;

    public void setUserAndRoleService(UserAndRoleServiceImpl userAndRoleService) {
        this.userAndRoleService = userAndRoleService;
    }

    public void setUserAuthorityService(InMemoryUserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    public Response getRoles(int maxRecords, String tenantId, Boolean includeSubOrgs, String search) {
        if (tenantService.getTenant(null, tenantId) == null) {
            throw new ResourceNotFoundException(tenantId);
        }
        Set<String> tenantIds = new HashSet<String>();
        tenantIds.add(tenantId);
        if (Boolean.TRUE.equals(includeSubOrgs)) {
            tenantIds.addAll(tenantService.getAllSubTenantIdList(null, tenantId));
        }
        List<Role> found = userAuthorityService.getTenantRoles(null, tenantIds, search);
        return InMemoryUsersJaxrsService.list(InMemoryUsersJaxrsService.page(found, 0, maxRecords));
    }

    public Response getRoles(String name, String tenantId) {
        return Response.ok(requireRole(name, tenantId)).build();
    }

    public Response deleteRole(String name, String tenantId) {
        requireRole(name, tenantId);
        userAndRoleService.deleteRole(name, tenantId);
        return Response.noContent().build();
    }

    public Response updateRole(RoleImpl newRole, String name, String tenantId) {
        if (tenantService.getTenant(null, tenantId) == null) {
            throw new ResourceNotFoundException(tenantId);
        }
        newRole.setTenantId(tenantId);
        if (newRole.getRoleName() == null) {
            newRole.setRoleName(name);
        }
        if (userAuthorityService.getRole(null, name, tenantId) == null) {
            userAuthorityService.putRole(null, newRole);
            return Response.status(Response.Status.CREATED).entity(newRole).build();
        }
        return Response.ok(userAndRoleService.updateRole(requireRole(name, tenantId), newRole)).build();
    }

    /**
     * The role of that name among those the search finds.
     */
    private Role requireRole(String name, String tenantId) {
        RoleSearchCriteria criteria = new RoleSearchCriteria();
        criteria.setRoleName(name);
        criteria.setTenantId(tenantId);
        for (Role role : userAndRoleService.findRoles(criteria)) {
            if (role.getRoleName().equals(name)) {
                return role;
            }
        }
        throw new ResourceNotFoundException(name);
    }
}
