/*
 * Stand-in for com.brirenex.jasperserver.remote.services.GenericAttributesService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;

import java.util.List;

public interface GenericAttributesService<T> {

    List<ProfileAttribute> getAttributes(T principal);

    ProfileAttribute getAttribute(T principal, String name);

    void putAttribute(T principal, ProfileAttribute attribute);

    void deleteAttribute(T principal, ProfileAttribute attribute);
}
