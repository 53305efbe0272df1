/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

public class ResourceLookupImpl extends ResourceImpl implements ResourceLookup {

    private String resourceType;

    protected Class getImplementingItf() {
        return ResourceLookup.class;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getParentPath() {
        return getParentFolder();
    }
}
