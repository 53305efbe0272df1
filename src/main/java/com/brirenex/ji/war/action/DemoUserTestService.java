/*
 * Works out the repository path of a demo home resource and checks whether it exists.
 * getDemoHomeResource adds resourcePrefixForRootUser in front of the configured path only when the
 * current principal has no tenant and the path does not start with /public/.
 * isDemoHomeResourceExists looks up that same computed path. Both read the Spring Security
 * context, so they need an authenticated request thread.
 */
package com.brirenex.ji.war.action;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

import org.springframework.security.core.context.SecurityContextHolder;

public class DemoUserTestService {
    public static final String PUBLIC_RESOURCE_PREFIX = "/public/";

    private RepositoryService repository;
    private String demoHomeResource;
    private String resourcePrefixForRootUser;

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public void setDemoHomeResource(String demoHomeResource) {
        this.demoHomeResource = demoHomeResource;
    }

    public void setResourcePrefixForRootUser(String resourcePrefixForRootUser) {
        this.resourcePrefixForRootUser = resourcePrefixForRootUser;
    }

    public String getDemoHomeResource() {
        // With prefix "/x" and path "/reports/home", a tenantless user gets "/x/reports/home",
        // while "/public/home" is returned unchanged for everyone.
        return
                (isRootUser() && !isPublicResource() ? resourcePrefixForRootUser : "") + demoHomeResource;
    }

    public boolean isDemoHomeResourceExists() {
        // The null check short-circuits before the repository call, and the lookup is made with a
        // null execution context.
        return demoHomeResource != null && repository.resourceExists(null, getDemoHomeResource());
    }

    private boolean isPublicResource() {
        return demoHomeResource != null && demoHomeResource.startsWith(PUBLIC_RESOURCE_PREFIX);
    }

    private boolean isRootUser() {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // Principals of any other type are never treated as root.
        if (principal instanceof MetadataUserDetails) {
            String tenantId = ((MetadataUserDetails) principal).getTenantId();
            return tenantId == null || tenantId.isEmpty();
        } else {
            return false;
        }
    }
}
