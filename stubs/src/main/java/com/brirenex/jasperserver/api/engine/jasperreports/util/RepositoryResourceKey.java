/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceKey,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

public class RepositoryResourceKey {

    private final FileResource resource;

    public RepositoryResourceKey(FileResource resource) {
        this.resource = resource;
    }

    public FileResource getResource() {
        return resource;
    }
}
