/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * Converts repository paths between the form a user sees and the stored form.
 */
public interface RepositoryPathTransformer {

    String toInternalPath(String externalPath);

    String toExternalPath(String internalPath);

    Resource toInternal(Resource resource);

    Resource toExternal(Resource resource);
}
