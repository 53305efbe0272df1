/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;

import java.util.List;

public interface ProfileAttributeService {

    List<ProfileAttribute> getCurrentUserProfileAttributes(ProfileAttributeCategory category);

    List<ProfileAttribute> getCurrentUserProfileAttributes(ExecutionContext context, ProfileAttributeCategory category);
}
