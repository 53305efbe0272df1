/*
 * Declares tenant operations for remote callers: listing the sub-tenants of a parent, either
 * plainly or with a search string, a limit, an includeSubTenants flag and a sort key; reading one
 * tenant; updating one; storing one through putTenant with an overwrite flag; and deleting one by
 * id. Failures are reported through the checked remote exceptions each method declares.
 */
package com.brirenex.ji.remote.services;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

import java.util.List;

public interface TenantRemoteService {

    List<Tenant> getSubTenantsList(String parentId);

    List<Tenant> getSubTenantsList(String parentId, String search, int limit, boolean includeSubTenants, String sortBy);

    Tenant getTenant(String tenantId) throws AccessDeniedException;

    void updateTenant(Tenant tenant) throws ResourceNotFoundException, ResourceAlreadyExistsException, AccessDeniedException, IllegalParameterValueException;

    void putTenant(Tenant tenant, boolean overwrite) throws ResourceAlreadyExistsException, ResourceNotFoundException, IllegalParameterValueException, AccessDeniedException;

    void deleteTenant(final String tenantId) throws ResourceNotFoundException;
}
