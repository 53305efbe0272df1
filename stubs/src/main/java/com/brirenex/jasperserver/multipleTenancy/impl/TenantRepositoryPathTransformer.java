/*
 * Stand-in for the host server's repository path transformer (com.brirenex.jasperserver), bean
 * repositoryPathTransformer. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.impl;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;

/**
 * A user of an organization sees its organization's folder as the root: the stored (internal) path is that folder
 * followed by the path the user sees. Users at the root see the stored paths.
 */
public class TenantRepositoryPathTransformer implements RepositoryPathTransformer {

    private SecurityContextProvider securityContextProvider;
    private TenantService tenantService;

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public String toInternalPath(String externalPath) {
        String folder = tenantFolder();
        if (externalPath == null || folder == null) {
            return externalPath;
        }
        return Folder.SEPARATOR.equals(externalPath) ? folder : folder + externalPath;
    }

    public String toExternalPath(String internalPath) {
        String folder = tenantFolder();
        if (internalPath == null || folder == null) {
            return internalPath;
        }
        if (internalPath.equals(folder)) {
            return Folder.SEPARATOR;
        }
        return internalPath.startsWith(folder + Folder.SEPARATOR) ? internalPath.substring(folder.length()) : internalPath;
    }

    public Resource toInternal(Resource resource) {
        resource.setParentFolder(toInternalPath(resource.getParentFolder()));
        return resource;
    }

    public Resource toExternal(Resource resource) {
        resource.setParentFolder(toExternalPath(resource.getParentFolder()));
        return resource;
    }

    /** The folder of the signed-in user's organization, or null at the root. */
    private String tenantFolder() {
        User user = securityContextProvider.getContextUser();
        Tenant tenant = user == null ? null : tenantService.getTenant(null, user.getTenantId());
        String folder = tenant == null ? null : tenant.getTenantFolderUri();
        return folder == null || Folder.SEPARATOR.equals(folder) ? null : folder;
    }
}
