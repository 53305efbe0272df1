/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.ClientTenant,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Client form of a tenant (organization).
 */
@XmlRootElement(name = "organization")
public class ClientTenant {
    private String id;
    private String alias;
    private String parentId;
    private String tenantName;
    private String tenantDesc;
    private String tenantNote;
    private String tenantUri;
    private String tenantFolderUri;
    private String theme;

    public String getId() {
        return id;
    }

    public ClientTenant setId(String id) {
        this.id = id;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public ClientTenant setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public ClientTenant setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getTenantName() {
        return tenantName;
    }

    public ClientTenant setTenantName(String tenantName) {
        this.tenantName = tenantName;
        return this;
    }

    public String getTenantDesc() {
        return tenantDesc;
    }

    public ClientTenant setTenantDesc(String tenantDesc) {
        this.tenantDesc = tenantDesc;
        return this;
    }

    public String getTenantNote() {
        return tenantNote;
    }

    public ClientTenant setTenantNote(String tenantNote) {
        this.tenantNote = tenantNote;
        return this;
    }

    public String getTenantUri() {
        return tenantUri;
    }

    public ClientTenant setTenantUri(String tenantUri) {
        this.tenantUri = tenantUri;
        return this;
    }

    public String getTenantFolderUri() {
        return tenantFolderUri;
    }

    public ClientTenant setTenantFolderUri(String tenantFolderUri) {
        this.tenantFolderUri = tenantFolderUri;
        return this;
    }

    public String getTheme() {
        return theme;
    }

    public ClientTenant setTheme(String theme) {
        this.theme = theme;
        return this;
    }
}
