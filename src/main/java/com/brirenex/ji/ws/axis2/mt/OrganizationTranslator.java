/*
 * Maps tenant data between the web service type WSTenant and the domain Tenant by copying the same
 * nine properties in each direction: id, alias, parent id, name, description, folder URI, URI,
 * note and theme.
 */
package com.brirenex.ji.ws.axis2.mt;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.ji.ws.axis2.mt.generate.WSTenant;

import java.util.List;

public class OrganizationTranslator {

    public OrganizationTranslator() {
    }

    /**
     * Builds a new TenantImpl from the nine WSTenant properties. A null wsTenant throws
     * NullPointerException on the first getter.
     */
    public Tenant toTenant(WSTenant wsTenant){
        Tenant tenant = new TenantImpl();
        tenant.setId(wsTenant.getTenantId());
        tenant.setAlias(wsTenant.getTenantAlias());
        tenant.setParentId(wsTenant.getParentId());
        tenant.setTenantName(wsTenant.getTenantName());
        tenant.setTenantDesc(wsTenant.getTenantDesc());
        tenant.setTenantFolderUri(wsTenant.getTenantFolderUri());
        tenant.setTenantUri(wsTenant.getTenantUri());
        tenant.setTenantNote(wsTenant.getTenantNote());
        tenant.setTheme(wsTenant.getTheme());
        return tenant;
    }

    /**
     * Inverse of toTenant over the same nine properties. The argument must be non-null.
     */
    public WSTenant toWSTenant(Tenant tenant){
        WSTenant wsTenant = new WSTenant();
        wsTenant.setTenantId(tenant.getId());
        wsTenant.setTenantAlias(tenant.getAlias());
        wsTenant.setParentId(tenant.getParentId());
        wsTenant.setTenantName(tenant.getTenantName());
        wsTenant.setTenantDesc(tenant.getTenantDesc());
        wsTenant.setTenantFolderUri(tenant.getTenantFolderUri());
        wsTenant.setTenantUri(tenant.getTenantUri());
        wsTenant.setTenantNote(tenant.getTenantNote());

        wsTenant.setTheme(tenant.getTheme());
        return wsTenant;
    }

    /**
     * Untyped list: every element must be a Tenant or the cast throws ClassCastException. Output
     * index i holds the translation of list element i, so for example a two-element list gives a
     * two-element array in the same order.
     */
    public WSTenant[] toWSTenantArray(List tenantList){
        WSTenant[] wsTenants = new WSTenant[tenantList.size()];
        for(int i=0; i<tenantList.size(); i++){
            Object tenantObj = tenantList.get(i);
            Tenant tenant = (Tenant)tenantObj;
            wsTenants[i] = toWSTenant(tenant);
        }

        return wsTenants;
    }
}
