/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.CachedRepositoryService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

public interface CachedRepositoryService {

    <T> T getResource(Class<T> type, String uri) throws CascadeResourceNotFoundException;

    <T> T getResource(Class<T> type, ResourceReference reference) throws CascadeResourceNotFoundException;
}
