/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MTThemePropagator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;

public interface MTThemePropagator {

    int propagateResource(RepoResource resource, boolean toDelete);

    void propagateActiveThemeChange(ExecutionContext executionContext, String tenantId);
}
