/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.DefaultMultiTenancyConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.multipleTenancy.configuration.NewUser;

import java.util.List;

public class DefaultMultiTenancyConfiguration implements MultiTenancyConfiguration {

    private String userOrgIdDelimiter = TenantQualifiedName.DEFAULT_DELIMITER;
    private String tenantIdNotSupportedSymbols;
    private String tenantNameNotSupportedSymbols;
    private List<NewUser> tenantDefaultUsers;

    /**
     * "name" for the root (null tenant), "name" + delimiter + "tenantId" otherwise.
     */
    public String makeQualifiedName(String tenantId, String name) {
        return tenantId == null ? name : name + userOrgIdDelimiter + tenantId;
    }

    public TenantQualifiedName parseQualifiedName(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        int index = qualifiedName.lastIndexOf(userOrgIdDelimiter);
        if (index < 0) {
            return new TenantQualifiedName(null, qualifiedName);
        }
        return new TenantQualifiedName(qualifiedName.substring(index + userOrgIdDelimiter.length()),
                qualifiedName.substring(0, index));
    }

    public String getUserOrgIdDelimiter() {
        return userOrgIdDelimiter;
    }

    public void setUserOrgIdDelimiter(String userOrgIdDelimiter) {
        this.userOrgIdDelimiter = userOrgIdDelimiter;
    }

    public String getTenantIdNotSupportedSymbols() {
        return tenantIdNotSupportedSymbols;
    }

    public void setTenantIdNotSupportedSymbols(String tenantIdNotSupportedSymbols) {
        this.tenantIdNotSupportedSymbols = tenantIdNotSupportedSymbols;
    }

    public String getTenantNameNotSupportedSymbols() {
        return tenantNameNotSupportedSymbols;
    }

    public void setTenantNameNotSupportedSymbols(String tenantNameNotSupportedSymbols) {
        this.tenantNameNotSupportedSymbols = tenantNameNotSupportedSymbols;
    }

    public List<NewUser> getTenantDefaultUsers() {
        return tenantDefaultUsers;
    }

    public void setTenantDefaultUsers(List<NewUser> tenantDefaultUsers) {
        this.tenantDefaultUsers = tenantDefaultUsers;
    }
}
