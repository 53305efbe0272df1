/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.UserAttributesServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.remote.services.GenericAttributesService;

import java.util.ArrayList;
import java.util.List;

public class UserAttributesServiceImpl implements GenericAttributesService<User> {

    @javax.annotation.Resource
    protected UserAuthorityService userAuthorityService;

    /**
     * The attributes are kept on the stored user.
     */
    @Override
    public List<ProfileAttribute> getAttributes(User principal) {
        return new ArrayList<ProfileAttribute>(getPersistentPrincipal(principal).getAttributes());
    }

    @Override
    public ProfileAttribute getAttribute(User principal, String name) {
        for (ProfileAttribute attribute : getAttributes(principal)) {
            if (attribute.getAttrName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * An attribute of the same name is replaced.
     */
    @Override
    public void putAttribute(User principal, ProfileAttribute attribute) {
        // This stub edits the attribute list of the user that the service returns and saves
        // nothing, while the host server writes attributes to its own store.
        List<ProfileAttribute> attributes = getPersistentPrincipal(principal).getAttributes();
        synchronized (attributes) {
            attributes.removeIf(a -> a.getAttrName().equals(attribute.getAttrName()));
            attributes.add(attribute);
        }
    }

    @Override
    public void deleteAttribute(User principal, ProfileAttribute attribute) {
        List<ProfileAttribute> attributes = getPersistentPrincipal(principal).getAttributes();
        synchronized (attributes) {
            attributes.removeIf(a -> a.getAttrName().equals(attribute.getAttrName()));
        }
    }

    protected User getPersistentPrincipal(User principal) {
        return userAuthorityService.getUser(null, principal.getUsername());
    }
}
