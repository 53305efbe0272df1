/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.UserAttributesServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.remote.services.GenericAttributesService;

import java.util.List;

public class UserAttributesServiceImpl implements GenericAttributesService<User> {

    @javax.annotation.Resource
    protected UserAuthorityService userAuthorityService;

    @Override
    public List<ProfileAttribute> getAttributes(User principal) {
        throw new UnsupportedOperationException("Attribute listing is not available in this stand-in");
    }

    @Override
    public ProfileAttribute getAttribute(User principal, String name) {
        throw new UnsupportedOperationException("Attribute lookup is not available in this stand-in");
    }

    @Override
    public void putAttribute(User principal, ProfileAttribute attribute) {
        throw new UnsupportedOperationException("Attribute storage is not available in this stand-in");
    }

    @Override
    public void deleteAttribute(User principal, ProfileAttribute attribute) {
        throw new UnsupportedOperationException("Attribute removal is not available in this stand-in");
    }

    protected User getPersistentPrincipal(User principal) {
        return userAuthorityService.getUser(null, principal.getUsername());
    }
}
