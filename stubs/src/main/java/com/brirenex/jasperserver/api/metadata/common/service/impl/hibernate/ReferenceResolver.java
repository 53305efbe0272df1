/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;

public interface ReferenceResolver {

    RepoResource getReference(RepoResource owner, ResourceReference reference, Class persistentReferenceClass);
}
