/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.List;

public interface ResourceContainer extends Resource {

    String getURIString();

    String getURI();

    int getVersion();

    void setVersion(int version);

    List<ResourceReference> getResources();

    void addResource(ResourceReference resourceReference);

    void addResource(FileResource resource);

    FileResource getResourceLocal(String name);
}
