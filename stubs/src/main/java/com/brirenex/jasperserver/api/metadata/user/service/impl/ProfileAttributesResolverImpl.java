/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesResolverImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

public class ProfileAttributesResolverImpl {

    private static final String SKIP_PROFILE_ATTRIBUTES_RESOLVING = "skipProfileAttributesResolving";

    public static boolean isSkipProfileAttributesResolving(Resource resource) {
        return resource != null && resource.getAttributes() != null
                && resource.getAttributes().contains(SKIP_PROFILE_ATTRIBUTES_RESOLVING);
    }
}
