/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.Tenant,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

public interface Tenant {

    String getId();

    void setId(String id);

    String getParentId();

    void setParentId(String parentId);

    String getAlias();

    void setAlias(String alias);

    String getTenantName();

    void setTenantName(String tenantName);

    String getTenantDesc();

    void setTenantDesc(String tenantDesc);

    String getTenantNote();

    void setTenantNote(String tenantNote);

    String getTenantUri();

    void setTenantUri(String tenantUri);

    String getTenantFolderUri();

    void setTenantFolderUri(String tenantFolderUri);

    String getTheme();

    void setTheme(String theme);
}
