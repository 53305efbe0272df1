/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.tenant.service.TenantPersistenceResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.tenant.service;

import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoTenant;

public interface TenantPersistenceResolver {

    RepoTenant getPersistentTenantByAlias(String alias, boolean required);
}
