/*
 * Declares organization management by tenant id: read one tenant, list its sub-tenants, create or
 * update one through putTenant, and delete one, each able to raise ErrorDescriptorException.
 */
package com.brirenex.ji.remote.services;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

import java.util.List;

public interface MTOrganizationService {

    Tenant getTenant(String tenantId) throws ErrorDescriptorException;

    List<Tenant> getSubTenantList(String tenantId) throws ErrorDescriptorException;

    Tenant putTenant(Tenant tenant) throws ErrorDescriptorException;

    void deleteTenant(String tenantId) throws ErrorDescriptorException;
}
