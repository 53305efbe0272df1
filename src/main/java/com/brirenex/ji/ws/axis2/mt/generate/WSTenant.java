/*
 * Serializable bean with nine text fields and a getter and setter for each. That shape is what
 * Axis's BeanSerializerFactory relies on when the organization stub registers this class under its
 * WSTenant type name. It holds no logic: the stub sends and receives it as is for getTenant,
 * getSubTenantList and putTenant.
 */
package com.brirenex.ji.ws.axis2.mt.generate;

/**
 * An organization (tenant) as sent over the organization management web service.
 */
public class WSTenant implements java.io.Serializable {
    private String tenantId;
    private String tenantAlias;
    /**
     * Refers to the parent organization by its id rather than by a nested WSTenant, so a tree of
     * tenants travels as flat records linked by id.
     */
    private String parentId;
    private String tenantName;
    private String tenantDesc;
    private String tenantFolderUri;
    private String tenantUri;
    private String tenantNote;
    private String theme;

    /**
     * Bean deserialization uses the no-argument constructor to create an instance before it calls
     * the setters.
     */
    public WSTenant() {
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    public void setTenantAlias(String tenantAlias) {
        this.tenantAlias = tenantAlias;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getTenantDesc() {
        return tenantDesc;
    }

    public void setTenantDesc(String tenantDesc) {
        this.tenantDesc = tenantDesc;
    }

    public String getTenantFolderUri() {
        return tenantFolderUri;
    }

    public void setTenantFolderUri(String tenantFolderUri) {
        this.tenantFolderUri = tenantFolderUri;
    }

    public String getTenantUri() {
        return tenantUri;
    }

    public void setTenantUri(String tenantUri) {
        this.tenantUri = tenantUri;
    }

    public String getTenantNote() {
        return tenantNote;
    }

    public void setTenantNote(String tenantNote) {
        this.tenantNote = tenantNote;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
