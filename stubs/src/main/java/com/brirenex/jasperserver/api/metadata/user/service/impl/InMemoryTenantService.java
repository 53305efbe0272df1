/*
 * Stand-in for the host server's organization (tenant) service (com.brirenex.jasperserver), the bean the parts
 * name mtTenantService / concreteTenantService / tenantService: keeps the organizations in memory, with the
 * root organization present.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Organizations by id. An organization's folder is "/organizations/id" under its parent's folder (the root
 * organization's folder is "/"), and is made in the repository when one is set, with the folders of the organization
 * template, "/organizations/org_template".
 */
public class InMemoryTenantService implements TenantService {

    public static final String ROOT_TENANT_ID = "organizations";
    private static final String TENANTS_FOLDER = "organizations";
    private static final String TEMPLATE_ID = "org_template";

    private final Map<String, Tenant> tenants = new ConcurrentHashMap<String, Tenant>();
    private RepositoryService repositoryService;

    public InMemoryTenantService() {
        TenantImpl root = new TenantImpl();
        root.setId(ROOT_TENANT_ID);
        root.setAlias(ROOT_TENANT_ID);
        root.setTenantName(ROOT_TENANT_ID);
        root.setTenantUri(Folder.SEPARATOR);
        root.setTenantFolderUri(Folder.SEPARATOR);
        tenants.put(ROOT_TENANT_ID, root);
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public Tenant getTenant(ExecutionContext context, String tenantId) {
        return tenantId == null ? null : tenants.get(tenantId);
    }

    /**
     * The single organization under the root, when there is exactly one.
     */
    public Tenant getDefaultTenant(ExecutionContext context) {
        List<Tenant> all = getAllSubTenantList(context, ROOT_TENANT_ID);
        return all.size() == 1 ? all.get(0) : null;
    }

    public List<Tenant> getSubTenantList(ExecutionContext context, String parentTenantId) {
        return getAllSubTenantList(context, parentTenantId, null, 1, null);
    }

    public List<Tenant> getAllSubTenantList(ExecutionContext context, String parentTenantId) {
        return getAllSubTenantList(context, parentTenantId, null, 0, null);
    }

    /**
     * Organizations under the parent (the root when null) down to the depth (0: all), whose id, alias or name
     * holds the text (any case), sorted by the named property when one is given.
     */
    public List<Tenant> getAllSubTenantList(ExecutionContext context, String parentTenantId, String text, int depth, final String sortBy) {
        List<Tenant> result = new ArrayList<Tenant>();
        collect(parentTenantId == null ? ROOT_TENANT_ID : parentTenantId, text == null ? null : text.toLowerCase(), depth, 1, result);
        if (sortBy != null && !sortBy.isEmpty() && PropertyAccessorFactory.forBeanPropertyAccess(new TenantImpl()).isReadableProperty(sortBy)) {
            result.sort(Comparator.comparing((Tenant t) -> String.valueOf(PropertyAccessorFactory.forBeanPropertyAccess(t).getPropertyValue(sortBy)),
                    String.CASE_INSENSITIVE_ORDER));
        }
        return result;
    }

    private void collect(String parentId, String text, int depth, int level, List<Tenant> result) {
        if (depth > 0 && level > depth) {
            return;
        }
        List<Tenant> children = new ArrayList<Tenant>();
        for (Tenant tenant : tenants.values()) {
            if (parentId.equals(tenant.getParentId())) {
                children.add(tenant);
            }
        }
        children.sort(Comparator.comparing(Tenant::getId));
        for (Tenant child : children) {
            if (text == null || contains(child.getId(), text) || contains(child.getAlias(), text) || contains(child.getTenantName(), text)) {
                result.add(child);
            }
            collect(child.getId(), text, depth, level + 1, result);
        }
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().contains(text);
    }

    public List<String> getAllSubTenantIdList(ExecutionContext context, String parentTenantId) {
        List<String> ids = new ArrayList<String>();
        for (Tenant tenant : getAllSubTenantList(context, parentTenantId)) {
            ids.add(tenant.getId());
        }
        return ids;
    }

    public String getUniqueTenantId(String alias) {
        String id = alias;
        for (int i = 1; tenants.containsKey(id); i++) {
            id = alias + "_" + i;
        }
        return id;
    }

    /**
     * The deepest organization (other than the root) whose folder holds the URI; null when none does.
     */
    public String getTenantIdBasedOnRepositoryUri(ExecutionContext context, String uri) {
        Tenant found = null;
        for (Tenant tenant : tenants.values()) {
            String folder = tenant.getTenantFolderUri();
            if (uri == null || ROOT_TENANT_ID.equals(tenant.getId()) || folder == null) {
                continue;
            }
            if ((uri.equals(folder) || uri.startsWith(folder + Folder.SEPARATOR))
                    && (found == null || folder.length() > found.getTenantFolderUri().length())) {
                found = tenant;
            }
        }
        return found == null ? null : found.getId();
    }

    /**
     * A new organization gets its URI and folder from its parent; an existing one is updated.
     */
    public synchronized void putTenant(ExecutionContext context, Tenant tenant) {
        if (tenants.containsKey(tenant.getId())) {
            updateTenant(context, tenant);
            return;
        }
        String parentId = tenant.getParentId() == null ? ROOT_TENANT_ID : tenant.getParentId();
        Tenant parent = tenants.get(parentId);
        if (parent == null) {
            throw new JSException("jsexception.tenant.not.found", new Object[] {parentId});
        }
        tenant.setParentId(parentId);
        String parentFolder = Folder.SEPARATOR.equals(parent.getTenantFolderUri()) ? "" : parent.getTenantFolderUri();
        String parentUri = Folder.SEPARATOR.equals(parent.getTenantUri()) ? "" : parent.getTenantUri();
        tenant.setTenantFolderUri(parentFolder + Folder.SEPARATOR + TENANTS_FOLDER + Folder.SEPARATOR + tenant.getId());
        tenant.setTenantUri(parentUri + Folder.SEPARATOR + tenant.getId());
        if (tenant.getTenantName() == null) {
            tenant.setTenantName(tenant.getAlias() == null ? tenant.getId() : tenant.getAlias());
        }
        tenants.put(tenant.getId(), tenant);
        if (repositoryService != null && !repositoryService.folderExists(context, tenant.getTenantFolderUri())) {
            FolderImpl folder = new FolderImpl();
            folder.setName(tenant.getId());
            folder.setLabel(tenant.getTenantName());
            folder.setDescription(tenant.getTenantDesc());
            folder.setParentFolder(parentFolder + Folder.SEPARATOR + TENANTS_FOLDER);
            repositoryService.saveFolder(context, folder);
            String template = Folder.SEPARATOR + TENANTS_FOLDER + Folder.SEPARATOR + TEMPLATE_ID;
            for (Object templateFolder : repositoryService.getAllSubfolders(context, template)) {
                FolderImpl copy = new FolderImpl();
                copy.setName(((Folder) templateFolder).getName());
                copy.setLabel(((Folder) templateFolder).getLabel());
                copy.setDescription(((Folder) templateFolder).getDescription());
                copy.setParentFolder(tenant.getTenantFolderUri() + ((Folder) templateFolder).getParentFolder().substring(template.length()));
                repositoryService.saveFolder(context, copy);
            }
        }
    }

    /**
     * The organization's place (parent, URI, folder) stays as stored.
     */
    public synchronized void updateTenant(ExecutionContext context, Tenant tenant) {
        Tenant existing = tenants.get(tenant.getId());
        if (existing == null) {
            throw new JSException("jsexception.tenant.not.found", new Object[] {tenant.getId()});
        }
        tenant.setParentId(existing.getParentId());
        tenant.setTenantUri(existing.getTenantUri());
        tenant.setTenantFolderUri(existing.getTenantFolderUri());
        tenants.put(tenant.getId(), tenant);
    }

    /**
     * Stores a copy of the organization with the theme in its place.
     */
    public synchronized void setTenantActiveTheme(ExecutionContext context, String tenantId, String themeName) {
        TenantImpl tenant = new TenantImpl();
        BeanUtils.copyProperties(getTenant(context, tenantId), tenant);
        tenant.setTheme(themeName);
        tenants.put(tenantId, tenant);
    }

    /**
     * Removes the organization, the ones under it and its folder.
     */
    public synchronized void deleteTenant(ExecutionContext context, String tenantId) {
        Tenant tenant = tenants.get(tenantId);
        if (tenant == null || ROOT_TENANT_ID.equals(tenantId)) {
            throw new JSException("jsexception.tenant.not.found", new Object[] {tenantId});
        }
        for (String subTenantId : getAllSubTenantIdList(context, tenantId)) {
            tenants.remove(subTenantId);
        }
        tenants.remove(tenantId);
        if (repositoryService != null) {
            repositoryService.deleteResource(context, tenant.getTenantFolderUri());
        }
    }
}
