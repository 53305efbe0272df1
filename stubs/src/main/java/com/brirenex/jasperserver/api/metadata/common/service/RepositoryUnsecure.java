/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.RepositoryUnsecure,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

public interface RepositoryUnsecure {

    Resource getResourceUnsecure(ExecutionContext context, String uri);
}
