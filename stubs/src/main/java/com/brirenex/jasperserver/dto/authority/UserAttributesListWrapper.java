/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.UserAttributesListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of user attributes, as one REST entity.
 */
@XmlRootElement(name = "attributes")
public class UserAttributesListWrapper {
    private List<ClientUserAttribute> profileAttributes;

    public List<ClientUserAttribute> getProfileAttributes() {
        return profileAttributes;
    }

    public UserAttributesListWrapper setProfileAttributes(List<ClientUserAttribute> profileAttributes) {
        this.profileAttributes = profileAttributes;
        return this;
    }
}
