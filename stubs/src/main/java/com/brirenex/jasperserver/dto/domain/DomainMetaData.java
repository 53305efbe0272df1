/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomainMetaData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Metadata of a domain, as answered by the REST service: properties and the root level.
 */
@XmlRootElement(name = "domainMetadata")
public class DomainMetaData {
    private Map<String, String> properties;
    private DomainMetaLevel rootLevel;

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public DomainMetaLevel getRootLevel() {
        return rootLevel;
    }

    public void setRootLevel(DomainMetaLevel rootLevel) {
        this.rootLevel = rootLevel;
    }
}
