/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenant")
public class TenantImpl implements Tenant, Serializable {

    private String id;
    private String parentId;
    private String alias;
    private String tenantName;
    private String tenantDesc;
    private String tenantNote;
    private String tenantUri;
    private String tenantFolderUri;
    private String theme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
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

    public String getTenantNote() {
        return tenantNote;
    }

    public void setTenantNote(String tenantNote) {
        this.tenantNote = tenantNote;
    }

    public String getTenantUri() {
        return tenantUri;
    }

    public void setTenantUri(String tenantUri) {
        this.tenantUri = tenantUri;
    }

    public String getTenantFolderUri() {
        return tenantFolderUri;
    }

    public void setTenantFolderUri(String tenantFolderUri) {
        this.tenantFolderUri = tenantFolderUri;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
