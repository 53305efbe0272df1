/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.xml.domain.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceDescriptor {

    private String name;
    private String label;
    private String wsType;
    private String uriString;
    private String parentFolder;
    private String resourceType;
    private Date creationDate;
    private boolean hasData;
    private boolean isReference;
    private String referenceUri;
    private String referenceType;
    private String defaultBoundleLocalStr;
    private List<ResourceDescriptor> children = new ArrayList<ResourceDescriptor>();
    private List<ResourceProperty> properties = new ArrayList<ResourceProperty>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getWsType() {
        return wsType;
    }

    public void setWsType(String wsType) {
        this.wsType = wsType;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean getHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public boolean getIsReference() {
        return isReference;
    }

    public void setIsReference(boolean isReference) {
        this.isReference = isReference;
    }

    public String getReferenceUri() {
        return referenceUri;
    }

    public void setReferenceUri(String referenceUri) {
        this.referenceUri = referenceUri;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    public String getDefaultBoundleLocalStr() {
        return defaultBoundleLocalStr;
    }

    public void setDefaultBoundleLocalStr(String defaultBoundleLocalStr) {
        this.defaultBoundleLocalStr = defaultBoundleLocalStr;
    }

    public List<ResourceDescriptor> getChildren() {
        return children;
    }

    public void setChildren(List<ResourceDescriptor> children) {
        this.children = children;
    }

    public List<ResourceProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<ResourceProperty> properties) {
        this.properties = properties;
    }

    public ResourceProperty getProperty(String propertyName) {
        for (ResourceProperty property : properties) {
            if (propertyName.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    public void setResourceProperty(String propertyName, String value) {
        ResourceProperty property = getProperty(propertyName);
        if (property == null) {
            properties.add(new ResourceProperty(propertyName, value));
        } else {
            property.setValue(value);
        }
    }

    public Map<String, ResourceProperty> getPropertyMap() {
        Map<String, ResourceProperty> map = new LinkedHashMap<String, ResourceProperty>();
        for (ResourceProperty property : properties) {
            map.put(property.getName(), property);
        }
        return map;
    }

    public void setPropertyMap(Map<String, ResourceProperty> propertyMap) {
        properties = new ArrayList<ResourceProperty>(propertyMap.values());
    }
}
