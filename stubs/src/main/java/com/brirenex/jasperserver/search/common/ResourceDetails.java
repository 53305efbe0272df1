/*
 * Stand-in for com.brirenex.jasperserver.search.common.ResourceDetails,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.common;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;

/**
 * Description of a repository resource as shown in search results: a lookup filled from the resource.
 */
public class ResourceDetails extends ResourceLookupImpl {

    public ResourceDetails() {
    }

    public ResourceDetails(Resource resource) {
        setName(resource.getName());
        setLabel(resource.getLabel());
        setDescription(resource.getDescription());
        setParentFolder(resource.getParentFolder());
        setCreationDate(resource.getCreationDate());
        setUpdateDate(resource.getUpdateDate());
        setVersion(resource.getVersion());
        setResourceType(resource.getResourceType());
    }
}
