/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.PermissionsServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.acls.model.Acl;
import org.springframework.security.core.Authentication;

public class PermissionsServiceImpl {

    @javax.annotation.Resource
    protected UserAuthorityService userAuthorityService;

    @javax.annotation.Resource
    protected PersistentObjectResolver persistentObjectResolver;

    @javax.annotation.Resource
    protected ObjectPermissionService objectPermissionService;

    /**
     * The permissions set on the URI (as the caller's organization sees it), all of them or those of one recipient
     * (a User or Role class and its id).
     */
    public List<ObjectPermission> getPermissions(String uri, Class<?> recipientClass, String recipientId) {
        List<ObjectPermission> found = new ArrayList<ObjectPermission>();
        for (ObjectPermission permission : objectPermissionService.getObjectPermissionsForObject(null, normalizeUri(uri))) {
            // When recipientId is set, a permission whose recipient is an instance of
            // recipientClass reaches isSameId, which throws in this stub; the host server compares
            // the recipient's id there.
            if (recipientId == null || (recipientClass.isInstance(permission.getPermissionRecipient())
                    && isSameId(permission.getPermissionRecipient(), recipientId))) {
                found.add(permission);
            }
        }
        return found;
    }

    /**
     * Sets the recipient's mask on the URI, replacing the one it had; the recipient must exist.
     */
    public ObjectPermission putPermission(String uri, Class<?> recipientClass, String recipientId, int mask) {
        ObjectPermission permission = objectPermissionService.newObjectPermission(null);
        permission.setURI(normalizeUri(uri));
        // resolveRecipientObject always throws in this stub, so putPermission never stores a
        // permission here; the host server looks up the user or role and fails when it is missing.
        permission.setPermissionRecipient(resolveRecipientObject(recipientClass, recipientId));
        permission.setPermissionMask(mask);
        objectPermissionService.putObjectPermission(null, permission);
        return permission;
    }

    protected String extractUriFromAcl(Acl entry) {
        return String.valueOf(entry.getObjectIdentity().getIdentifier());
    }

    protected String normalizeUri(String uri) {
        return uri;
    }

    protected Object resolveRecipientObject(Class<?> clazz, String id) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("Permission recipients are not available in this stand-in");
    }

    protected List<User> getUsersForResource(String resourceURI, String recipientId) {
        throw new UnsupportedOperationException("Permission recipients are not available in this stand-in");
    }

    protected List<Role> getRolesForResource(String resourceURI, String recipientId) {
        throw new UnsupportedOperationException("Permission recipients are not available in this stand-in");
    }

    protected boolean isSameId(Object permissionRecipient, String recipientId) {
        throw new UnsupportedOperationException("Permission recipients are not available in this stand-in");
    }

    protected Authentication createAuthentication(User user) {
        throw new UnsupportedOperationException("Permission recipients are not available in this stand-in");
    }

    protected Authentication createAuthentication(Role role) {
        throw new UnsupportedOperationException("Permission recipients are not available in this stand-in");
    }
}
