/*
 * Stand-in for the host server's profile attribute service (com.brirenex.jasperserver), the bean behind
 * ProfileAttributeService: the attributes of the signed-in user, as kept on the stored user.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Only user attributes are kept (on the users): organization and server categories have none.
 */
public class UserProfileAttributeService implements ProfileAttributeService {

    private SecurityContextProvider securityContextProvider;

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public List<ProfileAttribute> getCurrentUserProfileAttributes(ProfileAttributeCategory category) {
        return getCurrentUserProfileAttributes(null, category);
    }

    public List<ProfileAttribute> getCurrentUserProfileAttributes(ExecutionContext context, ProfileAttributeCategory category) {
        List<ProfileAttribute> attributes = new ArrayList<ProfileAttribute>();
        User user = securityContextProvider.getContextUser();
        if (user != null && category == ProfileAttributeCategory.USER) {
            attributes.addAll(user.getAttributes());
        }
        return attributes;
    }
}
