/*
 * Stand-in for com.brirenex.jasperserver.remote.services.AttributesRemoteService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;

import java.util.List;

public interface AttributesRemoteService {

    List<ProfileAttribute> getAttributesOfUser(String userName);

    void putAttribute(String userName, ProfileAttribute attribute);

    void deleteAttribute(String userName, ProfileAttribute attribute);
}
