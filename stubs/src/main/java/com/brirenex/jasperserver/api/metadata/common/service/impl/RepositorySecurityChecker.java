/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.RepositorySecurityChecker,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import java.util.Map;

public interface RepositorySecurityChecker {

    boolean isEditable(Resource resource);

    /**
     * Puts the resource into the removable and editable maps when the current user may delete or edit it.
     */
    void filterResource(Resource resource, Map removableResources, Map editableResources);
}
