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

import java.util.List;

import org.springframework.security.acls.model.Acl;
import org.springframework.security.core.Authentication;

public class PermissionsServiceImpl {

    @javax.annotation.Resource
    protected UserAuthorityService userAuthorityService;

    @javax.annotation.Resource
    protected PersistentObjectResolver persistentObjectResolver;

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
