/*
 * At bean initialization, inside one transaction, makes sure every organization returned by the
 * tenant service has a themes folder holding a default theme folder. When that organization has
 * its own org_template folder, the same pair is ensured inside it as well. Missing folders are
 * created from the root-level folders, copying their name, label, description and permissions.
 * When forced, the active theme change is then propagated to every sub-tenant. All collaborators
 * arrive through setters and must be set before the container calls afterPropertiesSet.
 */
package com.brirenex.ji.war.themes;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MTThemePropagator;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class MTThemeOnStartPropagator implements InitializingBean {
    private static Log log = LogFactory.getLog(MTThemeOnStartPropagator.class);

    private MTThemePropagator mtThemePropagator;
    private TenantService tenantService;
    private RepositoryService repositoryService;
    private RepositoryConfiguration configuration;
    private ObjectPermissionService objectPermissionService;
    private PlatformTransactionManager transactionManager;
    /**
     * Defaults to false, so the full propagation pass runs only when the setter enables it.
     */
    private Boolean forceFullThemePropagationOnStart = false;

    public void afterPropertiesSet() throws Exception {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("MTThemeOnStartPropagator");
        // With REQUIRED the work joins a transaction already active on this thread, otherwise a
        // new one is started.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        // Obtained before the try so that the catch block can roll back the same transaction.
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            ensureDefaultFolder();
            if(forceFullThemePropagationOnStart){
                List<String> tenants = this.tenantService
                        .getAllSubTenantIdList(null, "organizations");
                for(String tenant: tenants)
                    mtThemePropagator.propagateActiveThemeChange(null, tenant);
            }
        }
        catch (Exception ex) {
            // Rolling back undoes folders created for earlier tenants too. The rethrow makes
            // initialization fail in the container instead of continuing half-done.
            transactionManager.rollback(status);
            throw ex;
        }
        // Reached only when no exception was thrown.
        transactionManager.commit(status);
    }

    protected void ensureDefaultFolder(){
        ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
        // The lookups, saves and permission writes below all run with this attribute in their
        // context.
        executionContext.getAttributes().add("PRIVILEGED_OPERATION");
        String themes = configuration.getThemeFolderName();
        String defaultThemeName = configuration.getThemeDefaultName();
        String org_template = "/organizations/org_template";

        // The four root-level folders are looked up once and serve as templates for every tenant.
        // With a theme folder name of /themes and a default name of default, the paths are
        // /themes, /themes/default, /organizations/org_template/themes and
        // /organizations/org_template/themes/default.
        Folder rootThemesFolder = repositoryService.getFolder(executionContext, themes);
        Folder rootDefaultThemeFolder = repositoryService.getFolder(executionContext, themes + "/" + defaultThemeName);
        Folder rootTemplateThemeFolder = repositoryService.getFolder(executionContext, org_template + themes);
        Folder rootTemplateDefaultThemeFolder = repositoryService.getFolder(executionContext, org_template + themes + "/" + defaultThemeName);

        // Permissions are also read once, and each list is copied onto every folder created from
        // the matching template.
        List<ObjectPermission> rootThemesFolderPerms =
                objectPermissionService.getObjectPermissionsForObject(executionContext, rootThemesFolder);
        List<ObjectPermission> rootDefaultThemeFolderPerms =
                objectPermissionService.getObjectPermissionsForObject(executionContext, rootDefaultThemeFolder);
        List<ObjectPermission> rootTemplateThemeFolderPerms =
                objectPermissionService.getObjectPermissionsForObject(executionContext, rootTemplateThemeFolder);
        List<ObjectPermission> rootTemplateDefaultThemeFolderPerms =
                objectPermissionService.getObjectPermissionsForObject(executionContext, rootTemplateDefaultThemeFolder);
        // One timestamp is used for every folder created in this run, so all of them share
        // creation and update dates.
        Date now = new Date();

        List<Tenant> tenants = tenantService.getAllSubTenantList(executionContext,
                "organizations");
        // A null tenant list skips all per-tenant work, and only the root-level lookups have taken
        // place.
        if(tenants != null){
            for(Tenant tenant: tenants){
                String orgFolder = tenant.getTenantFolderUri();

                // For a tenant folder /organizations/org_a and the example names above, this is
                // /organizations/org_a/themes/default.
                String orgDefaultThemeURI = orgFolder + themes + "/" + defaultThemeName;
                Folder defaultThemeFolder = repositoryService.getFolder(executionContext,orgDefaultThemeURI);
                // Work is done only when the default theme folder is missing. The themes folder is
                // created first if absent, so the new default folder always has a parent.
                if(defaultThemeFolder == null){
                    String orgThemesURI = orgFolder + themes;
                    Folder themesFolder = repositoryService.getFolder(executionContext, orgThemesURI);
                    if(themesFolder == null){
                        log.debug("Creating "+orgThemesURI);
                        themesFolder = createFolderByTemplate(executionContext,
                                rootThemesFolder, orgFolder, now);
                        log.debug("Copying permissions for "+orgThemesURI);
                        createPermissionsByTemplate(executionContext, rootThemesFolderPerms, themesFolder.getURIString());
                    }
                    log.debug("Creating "+orgDefaultThemeURI);
                    defaultThemeFolder = createFolderByTemplate(executionContext,
                            rootDefaultThemeFolder, themesFolder.getURIString(), now);
                    log.debug("Copying permissions for "+orgDefaultThemeURI);
                    createPermissionsByTemplate(executionContext, rootDefaultThemeFolderPerms, defaultThemeFolder.getURIString());
                }
                String orgTemplateFolderURI = orgFolder + org_template;
                Folder orgTemplateFolder = repositoryService.getFolder(executionContext,orgTemplateFolderURI);
                // The nested template copy is handled only for tenants whose folder already
                // contains org_template, and such folders are never created here.
                if(orgTemplateFolder != null) {
                    String orgTemplateDefaultThemeURI = orgTemplateFolderURI + themes + "/" + defaultThemeName;
                    Folder templateDefaultThemeFolder = repositoryService.getFolder(executionContext, orgTemplateDefaultThemeURI);
                    if (templateDefaultThemeFolder == null) {
                        // This is the same path as orgTemplateFolderURI followed by the theme
                        // folder name.
                        String orgTemplateThemesURI = orgFolder + org_template + themes;
                        Folder templateThemesFolder = repositoryService.getFolder(executionContext, orgTemplateThemesURI);
                        if (templateThemesFolder == null) {
                            log.debug("Creating "+orgTemplateThemesURI);
                            templateThemesFolder = createFolderByTemplate(executionContext,
                                    rootTemplateThemeFolder, orgFolder + org_template, now);
                            log.debug("Copying permissions for "+orgTemplateThemesURI);
                            createPermissionsByTemplate(executionContext, rootTemplateThemeFolderPerms, templateThemesFolder.getURIString());
                        }
                        log.debug("Creating "+orgTemplateDefaultThemeURI);
                        templateDefaultThemeFolder = createFolderByTemplate(executionContext,
                                rootTemplateDefaultThemeFolder, templateThemesFolder.getURIString(), now);
                        log.debug("Copying permissions for "+orgTemplateDefaultThemeURI);
                        createPermissionsByTemplate(executionContext, rootTemplateDefaultThemeFolderPerms, templateDefaultThemeFolder.getURIString());
                    }
                }
            }

        }
    }

    /**
     * Copies only name, label and description from the template, gives the new folder the shared
     * timestamp and parent path, and saves it. The returned object is the one saved, and callers
     * read its URI string as the parent of a child folder or as the target of copied permissions.
     */
    protected Folder createFolderByTemplate(ExecutionContext executionContext, Folder template, String parent, Date now){

        Folder folder = new FolderImpl();
        folder.setName(template.getName());
        folder.setLabel(template.getLabel());
        folder.setDescription(template.getDescription());
        folder.setCreationDate(now);
        folder.setUpdateDate(now);
        folder.setParentFolder(parent);

        repositoryService.saveFolder(executionContext, folder);

        return folder;
    }

    /**
     * Gives the folder at uri one new permission per template permission, with the same mask and
     * recipient. An empty template list creates none.
     */
    protected void createPermissionsByTemplate(ExecutionContext executionContext, List<ObjectPermission> templateList, String uri){
        for(ObjectPermission perm: templateList){
            ObjectPermission newPerm = new ObjectPermissionImpl();
            // For example, /organizations/org_a/themes becomes repo:/organizations/org_a/themes.
            newPerm.setURI("repo:"+uri);
            newPerm.setPermissionMask(perm.getPermissionMask());
            newPerm.setPermissionRecipient(perm.getPermissionRecipient());
            objectPermissionService.putObjectPermission(executionContext, newPerm);
        }
    }

    public MTThemePropagator getMtThemePropagator() {
        return mtThemePropagator;
    }

    public void setMtThemePropagator(MTThemePropagator mtThemePropagator) {
        this.mtThemePropagator = mtThemePropagator;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public RepositoryConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(RepositoryConfiguration configurationBean) {
        this.configuration = configurationBean;
    }

    public ObjectPermissionService getObjectPermissionService() {
        return objectPermissionService;
    }

    public void setObjectPermissionService(ObjectPermissionService objectPermissionService) {
        this.objectPermissionService = objectPermissionService;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setForceFullThemePropagationOnStart(Boolean forceFullThemePropagationOnStart) {
        this.forceFullThemePropagationOnStart = forceFullThemePropagationOnStart;
    }
}
