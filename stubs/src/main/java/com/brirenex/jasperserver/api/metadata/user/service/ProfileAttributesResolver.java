/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

public interface ProfileAttributesResolver {

    boolean isParametrizedResource(Resource resource);

    boolean isParametrizedResource(Resource resource, ProfileAttributeCategory category);
}
