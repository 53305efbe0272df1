/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.hypermedia.HypermediaAttributesListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority.hypermedia;

import com.brirenex.jasperserver.dto.authority.ClientAttribute;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of attributes of a tenant, user or the server, as one REST entity.
 */
@XmlRootElement(name = "attributes")
public class HypermediaAttributesListWrapper {
    private List<ClientAttribute> profileAttributes;

    public List<ClientAttribute> getProfileAttributes() {
        return profileAttributes;
    }

    public HypermediaAttributesListWrapper setProfileAttributes(List<ClientAttribute> profileAttributes) {
        this.profileAttributes = profileAttributes;
        return this;
    }
}
