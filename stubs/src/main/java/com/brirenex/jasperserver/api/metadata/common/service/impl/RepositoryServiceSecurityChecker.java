/*
 * Stand-in for the host server's RepositorySecurityChecker bean (com.brirenex.jasperserver), which these parts plug
 * into: what the current user may do with a repository resource, from the object permissions of the resource (its
 * own, else those of its nearest folder) given to the user or to the user's roles. Administrators may do everything.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.security.JasperServerPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class RepositoryServiceSecurityChecker implements RepositorySecurityChecker {

    private ObjectPermissionService objectPermissionService;
    private Set<String> administratorRoles = new HashSet<String>();

    public boolean isEditable(Resource resource) {
        return allows(permissionMask(resource), JasperServerPermission.WRITE);
    }

    /**
     * Both maps are keyed by the resource URI.
     */
    public void filterResource(Resource resource, Map removableResources, Map editableResources) {
        int mask = permissionMask(resource);
        if (allows(mask, JasperServerPermission.DELETE)) {
            removableResources.put(resource.getURIString(), Boolean.TRUE);
        }
        if (allows(mask, JasperServerPermission.WRITE)) {
            editableResources.put(resource.getURIString(), Boolean.TRUE);
        }
    }

    private static boolean allows(int mask, JasperServerPermission permission) {
        return (mask & (JasperServerPermission.ADMINISTRATION.getMask() | permission.getMask())) != 0;
    }

    /**
     * The masks the user and the user's roles hold on the resource, together; none without a user.
     */
    protected int permissionMask(Resource resource) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return 0;
        }
        Set<String> recipients = new HashSet<String>();
        recipients.add(authentication.getName());
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (administratorRoles.contains(authority.getAuthority())) {
                return JasperServerPermission.ADMINISTRATION.getMask();
            }
            recipients.add(authority.getAuthority());
        }
        int mask = 0;
        for (ObjectPermission permission : objectPermissionService.getEffectivePermissionsForObject(null, resource)) {
            if (recipients.contains(recipientName(permission.getPermissionRecipient()))) {
                mask |= permission.getPermissionMask();
            }
        }
        return mask;
    }

    private static String recipientName(Object recipient) {
        if (recipient instanceof User) {
            return ((User) recipient).getUsername();
        }
        if (recipient instanceof Role) {
            return ((Role) recipient).getRoleName();
        }
        return String.valueOf(recipient);
    }

    public void setObjectPermissionService(ObjectPermissionService objectPermissionService) {
        this.objectPermissionService = objectPermissionService;
    }

    public void setAdministratorRoles(Set<String> administratorRoles) {
        this.administratorRoles = administratorRoles;
    }
}
