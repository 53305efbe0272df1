package com.brirenex.ji.war.themes;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.HibernateRepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFolder;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementDisjunction;
import com.brirenex.jasperserver.multipleTenancy.MTThemePropagator;
import com.brirenex.jasperserver.war.themes.ThemeCache;
import com.brirenex.jasperserver.war.themes.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * service which keeps theme resources from parent organizations in sync
 * if the resource is not overridden by a more specific theme.
 * <p/>
 * <p>
 * propagateResource will propagate a change of a new, updated or deleted theme resource
 * that is detected by checking its uri
 * </p>
 */

public class MTThemePropagatorImpl implements MTThemePropagator, ThemeCache.ThemePreLoadListener {

    /**
     * Shared by all instances; the trace messages below are mostly guarded by isTraceEnabled so
     * the string concatenation is skipped when tracing is off.
     */
    private static Log log = LogFactory.getLog(MTThemePropagatorImpl.class);

    private HibernateRepositoryService repositoryService;
    private TenantService tenantService;
    private UserAndRoleConfiguration userAndRoleConfiguration;
    private RepositoryConfiguration repositoryConfiguration;
    private ResourceFactory resourceFactory;
    private ThemeUtils themeUtils;
    private ThemeCache themeCache;

    /**
     * Holds the cache of the run in progress on the current thread and is null outside a run; the
     * helper methods check it to choose between cache mode (queue and remember) and direct
     * repository access.
     */
    ThreadLocal<ThemeChangeThreadLocalCache> themeChangeThreadLocalCacheThreadLocal =
            new ThreadLocal<ThemeChangeThreadLocalCache>();

    /**
     * contains the theme resources, folders and tenants cached during a theme change,
     * and the lists of resources and folders to save or delete
     */
    static class ThemeChangeThreadLocalCache {

        /**
         * Keys are full resource URIs; the TreeMap keeps them sorted, so the prefix scans in
         * collectResourcesInFolder visit them in URI order.
         */
        TreeMap<String, RepoFileResource> themeResources = new TreeMap<String, RepoFileResource>();
        /**
         * Keys are full folder URIs; cloneFolder, cloneFileResource and ensureFolders take parent
         * folders from here, so a parent must be loaded or saved into this map before its children
         * are built.
         */
        TreeMap<String, RepoFolder> themeFolders = new TreeMap<String, RepoFolder>();
        /**
         * Keyed by tenant id; getSubTenants and getCachedTenant scan only these values, so a
         * tenant that no fill method or tenantServiceGetTenant has loaded is invisible to them.
         */
        TreeMap<String, Tenant> tenants = new TreeMap<String, Tenant>();

        /**
         * Filled by repositoryServiceDeleteResource and repositoryServiceDeleteFolder and written
         * in one deleteAll call by whichever entry point created the cache.
         */
        List<RepoResource> resourcesToDelete = new ArrayList<RepoResource>();
        List<RepoFolder> foldersToDelete = new ArrayList<RepoFolder>();
        /**
         * Filled by repositoryServiceSaveResource and repositoryServiceSaveFolder and flushed
         * after the delete lists, so a delete and a save of the same URI in one run end with the
         * save.
         */
        List<RepoResource> resourcesToSaveOrUpdate = new ArrayList<RepoResource>();
        List<RepoFolder> foldersToSaveOrUpdate = new ArrayList<RepoFolder>();
    }

    /**
     * A theme name carries a tenant only when it contains the configured user name separator;
     * names without it trigger nothing.
     */
    @Transactional
    public void onThemeLoad(String tenantQualifiedThemeName) {
        String tenatId = "organizations";

        if (tenantQualifiedThemeName.contains(userAndRoleConfiguration.getUserNameSeparator())) {
            // The separator is escaped with a backslash so a regex metacharacter such as "|" is
            // matched literally; index 1 is the text after the first separator, e.g. "blue|org1"
            // gives tenant "org1".
            tenatId = tenantQualifiedThemeName.split("\\" + userAndRoleConfiguration.getUserNameSeparator())[1];
            propagateActiveThemeChange(null, tenatId);
        }
    }

    /**
     * propagate a new, changed or deleted theme resource in the hierarchy
     *
     * @param resource
     * @param toDelete
     * @return the number of resources created, updated or deleted in sub organizations
     */
    @Override
    public int propagateResource(final RepoResource resource, final boolean toDelete) {

        // While a run already holds a cache on this thread, a nested call does nothing and reports
        // 0 changes.
        if (themeChangeThreadLocalCacheThreadLocal.get() != null) return 0;

        int ret = 0;

        if (resource instanceof RepoFileResource) {
            final RepoFileResource repoFileResource = (RepoFileResource) resource;

            // The tenant id and theme name come from parsing the resource URI; a null tenant id
            // means the resource lies under the root organization, hence the "organizations"
            // fallback on the next line.
            ThemeUtils.ResourceInfo info = themeUtils.getResourceInfo(repoFileResource.getResourceURI());

            String tenantId = info.getTenantId();
            String resTheme = info.getThemeName();
            String activeTheme = null;

            // getting active theme for this tenant
            Tenant tenant = tenantService.getTenant(null, tenantId != null ? tenantId : "organizations");
            // When the tenant is not found, activeTheme stays null, so only resources of the
            // default theme pass the rule below.
            if (tenant != null) activeTheme = tenant.getTheme();

            // propagation rules
            if (resTheme != null &&
                    (resTheme.equals(activeTheme) || resTheme.equals(repositoryConfiguration.getThemeDefaultName()))) {
                // Only changes inside the tenant's active theme or the default theme are
                // propagated; any other theme returns 0 without creating a cache.
                try {
                    themeChangeThreadLocalCacheThreadLocal.set(new ThemeChangeThreadLocalCache());
                    ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
                    // Preloads the subtenants and only the resources with the same file name in
                    // matching default theme folders below, which is all propagateInOrg needs to
                    // look up.
                    fillCacheForOneResource(null, resource.getResourceURI());
                    if (log.isTraceEnabled()) {
                        log.trace("Propagating the resource : " + repoFileResource.getResourceURI());
                    }
                    // propagateInOrg only queues changes in the cache; nothing is written until
                    // the two flush calls that follow.
                    ret += propagateInOrg(repoFileResource, toDelete);
                    // Deletes are flushed before saves, so a resource that was deleted and then
                    // re-saved in this run ends up saved.
                    repositoryService.deleteAll(null, cache.resourcesToDelete, cache.foldersToDelete);
                    repositoryService.saveOrUpdateAll(null, cache.resourcesToSaveOrUpdate, cache.foldersToSaveOrUpdate);
                } finally {
                    // Removing the cache in finally keeps a failed run from leaving it installed,
                    // which would make every later call on this thread return 0 and read stale
                    // data.
                    themeChangeThreadLocalCacheThreadLocal.remove();
                }
            }
        }

        return ret;
    }

    /**
     * propagate in children orgs a new, changed or deleted theme resource
     * if it is not already overridden by this organization.
     */
    protected int propagateInOrg(final RepoFileResource res, boolean toDelete) {

        // During an import run nothing is propagated and 0 is returned.
        if (ImportRunMonitor.isImportRun()) return 0;

        int ret = 0;

        String uri = res.getResourceURI();

        // get this org tenant id (if no uri then this is the top organization)
        String tenantId = tenantService.getTenantIdBasedOnRepositoryUri(null, uri);
        // A URI outside any organization folder belongs to the root tenant "organizations"; an
        // unknown tenant id also falls back to the root on the next line.
        if (tenantId == null) tenantId = "organizations";
        Tenant tenant = this.tenantServiceGetTenant(null, tenantId);
        if (tenant == null) tenant = this.tenantServiceGetTenant(null, "organizations");

        // get the name of the theme the resource belongs to
        String defaultThemeName = repositoryConfiguration.getThemeDefaultName();
        String activeTheme = tenant.getTheme();
        // use default theme name if no active theme
        if (activeTheme == null || activeTheme.length() == 0) activeTheme = defaultThemeName;
        String themeFolderName = repositoryConfiguration.getThemeFolderName();
        // This extracts the theme name that follows the themes folder. For example, with theme
        // folder "themes" and uri "/themes/default/images/x.png": indexOf gives 1, so
        // themeNameStart = 1 + 6 + 1 = 8. The next "/" is at 15, so resTheme is "default". The uri
        // must contain the themes folder name followed by a theme name and another "/", or substring
        // throws.
        int themeNameStart = uri.indexOf(themeFolderName) + themeFolderName.length() + 1;
        int themeNameEnd = uri.indexOf("/", themeNameStart);
        String resTheme = uri.substring(themeNameStart, themeNameEnd);

        // apply propagation rules here
        // The changed resource will be propagated if:
        boolean needsPropagation = false;
        // Case 1 : the active theme is the default theme
        if (defaultThemeName.equals(activeTheme)) {
            // only the changes to default theme will be propagated
            needsPropagation = defaultThemeName.equals(resTheme);
        }
        // Case 2 : the active theme is a custom theme, and
        else {
            // if  the changed resource is in the active theme folder or
            if (activeTheme.equals(resTheme)) needsPropagation = true;
                // Case 3 : the changed resource is in default theme and there is no equivalent resource
                // in the active theme.
            else if (defaultThemeName.equals(resTheme)) {
                // Case 3 example: with themes folder "themes", default "default" and active
                // "blue", ".../themes/default/css/a.css" maps to ".../themes/blue/css/a.css"; if
                // the cache holds that resource the active theme overrides it and nothing
                // propagates. replace changes every occurrence of the segment.
                String s = themeFolderName + "/" + resTheme;
                String activeUriWouldBe = uri.replace(s, themeFolderName + "/" + activeTheme);
                RepoFileResource activeRes = this.repositoryServiceGetResource(null, activeUriWouldBe);
                needsPropagation = activeRes == null;
            }
        }

        if (needsPropagation) {
            // r is the resource whose content is pushed down; it differs from res only in the
            // delete case just below.
            RepoFileResource r = res;
            // LAZY KEEP STRATEGY
            // If there is a resource in the active theme the delete must be propagated
            // otherwise the preceding default theme resource must be pushed down
            if (toDelete && !resTheme.equals(defaultThemeName)) {
                String s = themeFolderName + "/" + resTheme;
                String defaultResUri = uri.replace(s, themeFolderName + "/" + defaultThemeName);
                r = this.repositoryServiceGetResource(null, defaultResUri);
                toDelete = (r == null);
            }
            // The path inside the theme, e.g. "images/x.png" for
            // ".../themes/default/images/x.png".
            String relPath = uri.substring(themeNameEnd + 1);
            // Children come only from the cached tenants with this tenant as parent; the list is
            // never null but may be empty.
            List<Tenant> subTenants = this.getSubTenants(tenant.getId());
            if (subTenants != null) for (Tenant sub : subTenants) {
                // A subtenant that no longer resolves, from cache or tenantService, is skipped and
                // not counted.
                if (this.tenantServiceGetTenant(null, sub.getId()) == null) {
                    continue;
                }
                // Every child receives the change in its default theme folder, whatever theme it
                // came from, because the child's default theme is assembled from the parent's
                // themes.
                String basePath = sub.getTenantFolderUri() + themeFolderName + "/" + defaultThemeName;
                String newResourceUri = basePath + "/" + relPath;
                RepoFileResource newRes = this.repositoryServiceGetResource(null, newResourceUri);
                boolean exists = true;
                // When the child lacks the resource, a clone is built even for a delete, so newRes
                // is never null for logging and recursion; folders are created only when the clone
                // will be saved.
                if (newRes == null) {
                    exists = false;
                    // create missing folders
                    if (!toDelete)
                        this.ensureFolders(newResourceUri, basePath);
                    // The clone takes its parent folder from the cache by the URI's directory
                    // part; when r is null (delete with no default copy) the original resource is
                    // cloned.
                    newRes = cloneFileResource(r != null ? r : res, newResourceUri.substring(0, newResourceUri.lastIndexOf("/")));
                }
                if (!toDelete) {
                    // The context gets the "isImporting" attribute; it reaches the repository only
                    // when no cache is installed, since cache mode ignores it.
                    ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
                    executionContext.getAttributes().add("isImporting");
                    // Keeping the source's update date makes assembleDefaultTheme see equal dates
                    // later and skip this resource instead of updating it again.
                    newRes.setUpdateDate(res.getUpdateDate()); // not a conflict because we are the master
                    this.repositoryServiceSaveResource(executionContext, newRes);
                }
                else if (exists)
                    this.repositoryServiceDeleteResource(null, newResourceUri);
                // Counts every subtenant visited, including a delete where the child had nothing
                // to remove.
                ret += 1;
                if(log.isTraceEnabled()) {
                    log.trace("Resource updated : " + newRes.getResourceURI());
                }
                // propagate to lower levels
                ret += propagateInOrg(newRes, toDelete);
            }
        }
        return ret;
    }

    /**
     * ensure that folders exists along the path to the uri
     *
     * @param uri
     * @param startWithUri
     */
    protected void ensureFolders(String uri, String startWithUri) {
        // Requires an installed cache; the folders it creates are queued, not written at once.
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        // Example: uri "/o/themes/default/a/b/x.png" with start "/o/themes/default" gives
        // "/a/b/x.png", split into "", "a", "b", "x.png"; the empty first part is skipped, the
        // last (file name) is excluded by the loop bound, and ".../a" then ".../a/b" are ensured.
        String relPath = uri.substring(startWithUri.length());
        String[] pathParts = relPath.split("/");
        StringBuffer path = new StringBuffer();
        path.append(startWithUri);
        for (int i = 0; i < pathParts.length - 1; i++) {
            String p = pathParts[i];
            if (p.length() == 0) {
                continue;
            }
            String parent = path.toString();
            path.append("/").append(p);
            // In cache mode this looks only at cached folders, so a folder that exists in the
            // repository but was not preloaded is created again.
            RepoFolder f = this.repositoryServiceGetFolder(null, path.toString());
            if (f == null) {
                f = new RepoFolder();
                f.setURI(path.toString());
                f.setName(p);
                f.setLabel(p);
                // The parent is taken from the cache; repositoryServiceSaveFolder adds each new
                // folder to the cache, so the next level finds the folder just created as its
                // parent.
                f.setParent(cache.themeFolders.get(parent));
                this.repositoryServiceSaveFolder(null, f);
            }
        }
    }


    /**
     * ensure that folders exists along the path to the uri
     *
     * @param uri
     */
    private Folder ensureFolderUri(String uri) {
        // An empty path stands for the repository root "/", which also ends the recursion below.
        uri = "".equals(uri) ? "/" : uri;
        Folder folder = repositoryService.getFolder(null, uri);
        if (folder == null) {
            // A resource occupying the folder's path aborts with a RuntimeException instead of
            // creating a folder over it.
            if (repositoryService.getResource(null, uri) != null)
                throw new RuntimeException(String.format("Resource already exists: %s", uri));
            // Example: "/a/b" has its last "/" at 2, so label is "b" and the parent "/a" is
            // ensured first; "/a" yields parent "", treated as the root.
            int lastSeparator = uri.lastIndexOf("/");
            String label = uri.substring(lastSeparator + 1, uri.length());
            folder = new FolderImpl();
            folder.setParentFolder(ensureFolderUri(uri.substring(0, lastSeparator)));
            folder.setName(label);
            folder.setLabel(label);
            // Writes go straight to repositoryService, not into the cache queues.
            repositoryService.saveFolder(null, folder);
        }
        return folder;
    }

    /**
     * assemble the theme for all parent organizations
     *
     * @param executionContext
     * @param tenant
     */
    public void assembleDefaultThemesForParents(ExecutionContext executionContext, Tenant tenant) {
        // Recursing before assembling climbs to the root first, so ancestors are assembled
        // top-down and each tenant's parent is complete before its own theme is built.
        if (tenant != null && tenant.getParentId() != null) {
            assembleDefaultThemesForParents(executionContext, this.tenantServiceGetTenant(null, tenant.getParentId()));
        }


        // The root organization has no parent and so has no theme to inherit; a null tenant also
        // stops here.
        if (tenant != null && tenant.getParentId() != null) {
            assembleDefaultTheme(executionContext, tenant.getId());
        }
    }

    /**
     * assemble the default theme of the tenant from the themes of its parent
     *
     * @param executionContext
     * @param tenantId
     */
    public void assembleDefaultTheme(ExecutionContext executionContext, String tenantId) {

        if (ImportRunMonitor.isImportRun()) return;

        // Reuses a cache installed by the caller (as propagateActiveThemeChange does) and leaves
        // flushing to it; only when this call creates the cache does it load the data, flush and
        // remove it.
        boolean createCache = false;
        if (themeChangeThreadLocalCacheThreadLocal.get() == null) {
            themeChangeThreadLocalCacheThreadLocal.set(new ThemeChangeThreadLocalCache());
            createCache = true;
            this.fillCacheForNewTenant(executionContext, tenantId);
        }
        try {

            long startMillis = System.currentTimeMillis();

            if (log.isTraceEnabled()) {
                log.trace("Assembling default theme for tenant : " + tenantId);
            }

            Tenant tenant = this.tenantServiceGetTenant(executionContext, tenantId);

            // Root or unknown tenants have no parent to assemble from; the finally block still
            // removes a cache created here.
            if (tenant == null || tenant.getParentId() == null) {
                if(log.isErrorEnabled()) {
                    log.error(
                            "assembleDefaultTheme : tenant is " +
                                    (tenant == null ? "null" : "root")
                    );
                }
                return;
            }

            Tenant parentTenant = this.tenantServiceGetTenant(executionContext, tenant.getParentId());
            String themesFolder = repositoryConfiguration.getThemeFolderName();
            String parentUri = parentTenant.getTenantFolderUri();
            // A root folder URI "/" becomes "" so the concatenation below gives "/themes/..."
            // instead of "//themes/...".
            if("/".equals(parentUri)) parentUri = "";

            // Both maps are keyed by path relative to the theme folder, e.g. "css/a.css", so the
            // default and active theme merge by relative path.
            Map<String, RepoFileResource> parentThemeResourceMap = new HashMap<String, RepoFileResource>();
            Map<String, String> parentThemeFolderMap = new HashMap<String, String>();

            /////////////////////////////////////////////////////////////////////////
            // collect resources in parent theme folders
            /////////////////////////////////////////////////////////////////////////

            // first, combine default theme and active theme
            String parentDefaultThemeFolderUri = parentUri + themesFolder + "/" + repositoryConfiguration.getThemeDefaultName();
            // The default theme is collected first and the active theme afterwards, so for the
            // same relative path the active theme's resource overwrites the default one.
            collectResourcesInFolder(executionContext, parentDefaultThemeFolderUri, parentThemeResourceMap);

            collectSubFolders(executionContext, parentDefaultThemeFolderUri, parentThemeFolderMap);

            String activeThemeName = parentTenant.getTheme();
            if (activeThemeName != null && !activeThemeName.equals(repositoryConfiguration.getThemeDefaultName())) {
                String parentActiveThemeFolderUri = parentUri + themesFolder + "/" + activeThemeName;
                collectResourcesInFolder(executionContext, parentActiveThemeFolderUri, parentThemeResourceMap);

                collectSubFolders(executionContext, parentActiveThemeFolderUri, parentThemeFolderMap);
            }

            /////////////////////////////////////////////////////////////////////////
            // collect resources in old theme folder
            /////////////////////////////////////////////////////////////////////////

            String newThemeFolderUri = tenant.getTenantFolderUri() + themesFolder + "/" + repositoryConfiguration.getThemeDefaultName();


            // If the child's default theme folder is already cached it is synchronized by
            // difference; otherwise the else branch copies everything from the parent.
            if (repositoryServiceGetFolder(executionContext, newThemeFolderUri) != null) {
                // first, get collected old resources and folders
                Map<String, RepoFileResource> oldThemeResourceMap = new HashMap<String, RepoFileResource>();
                Map<String, String> oldThemeFolderMap = new HashMap<String, String>();

                collectResourcesInFolder(executionContext, newThemeFolderUri, oldThemeResourceMap);
                collectSubFolders(executionContext, newThemeFolderUri, oldThemeFolderMap);

                // These sets are live keySet views; retainAll on oldResourcesKeySet further down
                // also removes entries from oldThemeResourceMap.
                Set<String> newResourcesKeySet = parentThemeResourceMap.keySet();
                Set<String> newFoldersKeySet = parentThemeFolderMap.keySet();
                Set<String> oldResourcesKeySet = oldThemeResourceMap.keySet();
                Set<String> oldFoldersKeySet = oldThemeFolderMap.keySet();

                Set<String> tempKeySet = new HashSet<String>();

                ////////////////////////////////////////////////////////////////////////////
                // remove old resources not found in parent
                ////////////////////////////////////////////////////////////////////////////

                tempKeySet.addAll(oldResourcesKeySet);
                // Old keys minus parent keys are child resources with no parent counterpart; each
                // is queued for deletion.
                tempKeySet.removeAll(newResourcesKeySet);

                if (!tempKeySet.isEmpty()) {
                    for (String key : tempKeySet) {
                        String fullPath = oldThemeResourceMap.get(key).getResourceURI();
                        if (log.isTraceEnabled()) {
                            log.trace("deleting " + fullPath);
                        }
                        repositoryServiceDeleteResource(executionContext, fullPath);
                    }
                }

                ////////////////////////////////////////////////////////////////////////////
                // remove folders not found on parent
                ////////////////////////////////////////////////////////////////////////////
                tempKeySet.clear();
                tempKeySet.addAll(oldFoldersKeySet);
                // Folders of the child that no parent theme folder has are queued for deletion.
                tempKeySet.removeAll(newFoldersKeySet);

                if (!tempKeySet.isEmpty()) {
                    for (String key : tempKeySet) {
                        String fullPath = oldThemeFolderMap.get(key);
                        if (log.isTraceEnabled()) {
                            log.trace("deleting " + fullPath);
                        }
                        repositoryServiceDeleteFolder(executionContext, fullPath);
                    }
                }

                ////////////////////////////////////////////////////////////////////////////
                // add missing folders from parent to the current theme
                ////////////////////////////////////////////////////////////////////////////

                tempKeySet.clear();
                tempKeySet.addAll(newFoldersKeySet);
                // Parent folders missing in the child; they are created before resources so the
                // clones below find their parent folder in the cache.
                tempKeySet.removeAll(oldFoldersKeySet);

                if (!tempKeySet.isEmpty()) {

                    List<String> sortedTempList = new ArrayList<String>(tempKeySet);

                    // Sorting puts parents before their subfolders, so cloneFolder finds each
                    // parent in the cache after it has been saved.
                    sortFoldersByNestingLevel(sortedTempList);

                    for (String key : sortedTempList) {
                        String fullPath = parentThemeFolderMap.get(key);
                        if (log.isTraceEnabled()) {
                            log.trace("copying " + fullPath);
                        }
                        RepoFolder orig = this.repositoryServiceGetFolder(executionContext, fullPath);
                        String newParentUri =
                                key.contains("/") ? newThemeFolderUri + "/" + key.substring(0, key.lastIndexOf("/")) : newThemeFolderUri;
                        RepoFolder clone = this.cloneFolder(orig, newParentUri);
                        repositoryServiceSaveFolder(executionContext, clone);
                    }
                }

                ///////////////////////////////////////////////////////////////////////////////
                // copy missing file resources from parent to current theme
                ///////////////////////////////////////////////////////////////////////////////

                tempKeySet.clear();
                tempKeySet.addAll(newResourcesKeySet);
                tempKeySet.removeAll(oldResourcesKeySet);

                if (!tempKeySet.isEmpty()) {
                    for (String key : tempKeySet) {
                        String fullPath = parentThemeResourceMap.get(key).getResourceURI();
                        if (log.isTraceEnabled()) {
                            log.trace("copying " + fullPath);
                        }
                        // The target path keeps the relative key, so "css/a.css" lands at
                        // newThemeFolderUri + "/css/a.css".
                        copyFileResource(executionContext, fullPath, newThemeFolderUri + "/" + key);
                    }
                }

                ///////////////////////////////////////////////////////////////////////////////
                // update old file resources if changed
                ///////////////////////////////////////////////////////////////////////////////

                oldResourcesKeySet.retainAll(newResourcesKeySet);

                if (!oldResourcesKeySet.isEmpty()) {
                    for (String key : oldResourcesKeySet) {
                        String parentResFullPath = parentThemeResourceMap.get(key).getResourceURI();
                        String oldResFullPath = oldThemeResourceMap.get(key).getResourceURI();
                        Date parentResUpdateDate = parentThemeResourceMap.get(key).getUpdateDate();
                        Date oldResUpdateDate = oldThemeResourceMap.get(key).getUpdateDate();

                        // Copies carry the parent's update date, so equal dates mean the child is
                        // already current; a changed date on either side triggers a refresh from
                        // the parent.
                        if (!parentResUpdateDate.equals(oldResUpdateDate)) {
                            if (log.isTraceEnabled()) {
                                log.trace("updating " + oldResFullPath);
                            }
                            updateFileResource(executionContext, parentResFullPath, oldResFullPath);
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace("skipping " + oldResFullPath);
                            }
                        }
                    }

                }
            } else {
                // Full copy of the parent's folders and then its resources into the child's
                // default theme folder.
                List<String> sortedFolderKeys = new ArrayList<String>(parentThemeFolderMap.keySet());
                // Parents must be created before their subfolders.
                sortFoldersByNestingLevel(sortedFolderKeys);
                for (String key : sortedFolderKeys) {
                    String fullPath = parentThemeFolderMap.get(key);
                    if (log.isTraceEnabled()) {
                        log.trace("copying " + fullPath);
                    }
                    RepoFolder orig = this.repositoryServiceGetFolder(executionContext, fullPath);
                    String newParentUri =
                            key.contains("/") ? newThemeFolderUri + "/" + key.substring(0, key.lastIndexOf("/")) : newThemeFolderUri;
                    RepoFolder clone = this.cloneFolder(orig, newParentUri);
                    repositoryServiceSaveFolder(executionContext, clone);
                }

                // Resources are copied after all folders so each clone finds its parent folder in
                // the cache.
                for (Map.Entry<String, RepoFileResource> entry : parentThemeResourceMap.entrySet()) {
                    String relPath = entry.getKey();
                    String fullPath = entry.getValue().getResourceURI();
                    if (log.isTraceEnabled()) {
                        log.trace("copying " + fullPath);
                    }
                    copyFileResource(executionContext, fullPath, newThemeFolderUri + "/" + relPath);
                }
            }

            long endMillis = System.currentTimeMillis();

            // Integer division truncates to whole seconds, e.g. 1999 ms logs as 1 sec.
            log.trace("\n\n\n ** Theme assembled for tenant " + tenantId + " in " + (endMillis - startMillis) / 1000 + " sec **\n\n\n");

            // Only the call that created the cache flushes it; with a caller's cache the queued
            // changes stay for the caller to write.
            if (createCache) {
                // save or delete all modified resources and folders found in cache
                ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
                repositoryService.deleteAll(executionContext, cache.resourcesToDelete, cache.foldersToDelete);
                repositoryService.saveOrUpdateAll(executionContext, cache.resourcesToSaveOrUpdate, cache.foldersToSaveOrUpdate);
            }
        } finally {
            // A cache supplied by the caller is left in place for it to flush and remove.
            if (createCache)
                themeChangeThreadLocalCacheThreadLocal.remove();
        }
    }

    // put less nested folders first
    private void sortFoldersByNestingLevel(List<String> folders) {

        // When one path contains the other and is longer it sorts after it, e.g. "css" before
        // "css/img"; otherwise plain string order applies, which also puts a prefix before its
        // extensions.
        Collections.sort(folders, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {

                if (s == null && t1 == null) return 0;
                if (t1 == null) return s.compareTo(t1);
                if (s == null) return -t1.compareTo(s);

                if (s.indexOf(t1) >= 0 && s.length() > t1.length()) return 1;
                if (t1.indexOf(s) >= 0 && t1.length() > s.length()) return -1;

                return s.compareTo(t1);
            }
        });
    }

    /**
     * collect resources in a folder indexing them by uriPath relative to folderUri
     *
     * @param executionContext
     * @param folderUri
     * @param collector
     */
    protected void collectResourcesInFolder(ExecutionContext executionContext, String folderUri,
                                            Map<String, RepoFileResource> collector) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        // collect resources in the current path
        String prefix = folderUri + "/";
        // The prefix ends with "/" so a folder such as ".../default" does not match
        // ".../default2/..." and the folder itself is excluded; nested resources are included with
        // their subfolder path in the key.
        for (String resourceUri : cache.themeResources.keySet()) {
            if (resourceUri.startsWith(prefix)) {
                // Example: folder "/t/themes/default" and resource "/t/themes/default/css/a.css"
                // give the key "css/a.css"; a later put with the same key replaces the earlier
                // entry.
                String relPath = resourceUri.substring(folderUri.length() + 1);
                collector.put(relPath, cache.themeResources.get(resourceUri));
            }
        }

    }

    /**
     * collect sub folders in a folder indexing them by uriPath relative to folderUri
     *
     * @param executionContext
     * @param parentFolderUri
     * @param collector
     */
    protected void collectSubFolders(ExecutionContext executionContext, String parentFolderUri,
                                     Map<String, String> collector) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        // collect sub folders in the current path
        String prefix = parentFolderUri + "/";
        // Reads only the cache; every descendant folder is included, keyed by its path relative to
        // parentFolderUri and mapped to its full URI.
        for (String folderUri : cache.themeFolders.keySet()) {
            if (folderUri.startsWith(prefix)) {
                String relPath = folderUri.substring(parentFolderUri.length() + 1);
                collector.put(relPath, folderUri);
            }
        }
    }

    /**
     * clone a folder
     *
     * @param folder
     * @param newParentUri
     * @return
     */
    protected RepoFolder cloneFolder(RepoFolder folder, String newParentUri) {
        // Copies the folder's metadata under a new parent; the parent object comes from the cache,
        // so it is null when the parent URI was never cached.
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        RepoFolder clone = new RepoFolder();
        clone.setCreationDate(folder.getCreationDate());
        clone.setDescription(folder.getDescription());
        clone.setLabel(folder.getLabel());
        clone.setName(folder.getName());
        clone.setParent(cache.themeFolders.get(newParentUri));
        clone.setUpdateDate(folder.getUpdateDate());
        clone.setURI(newParentUri + "/" + clone.getName());
        return clone;
    }

    /**
     * Requires an installed cache, which supplies the new parent folder by URI; the clone's URI
     * follows from that parent and its name.
     */
    protected RepoFileResource cloneFileResource(RepoFileResource r, String newParentUri) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        // clone resource
        RepoFileResource newRes = new RepoFileResource();
        newRes.setName(r.getName());
        newRes.setLabel(r.getLabel());
        newRes.setDescription(r.getDescription());
        newRes.setParent(cache.themeFolders.get(newParentUri));
        newRes.setFileType(r.getFileType());
        // The clone gets a fresh creation date but keeps the source's update date, which the date
        // comparison in assembleDefaultTheme relies on.
        newRes.setCreationDate(new Date());
        newRes.setUpdateDate(r.getUpdateDate());
        // The clone points at the data-holding resource, not at a reference, so chains of
        // references do not grow as resources pass down the tree.
        newRes.setReference(deReference(r));
        return newRes;
    }

    protected RepoFileResource deReference(RepoFileResource r) {
        // Resolves one level: a reference returns its target, any other resource returns itself.
        return r.isFileReference() ? r.getReference() : r;
    }

    /**
     * copy resource found in parent theme to a resource in a inheriting theme
     *
     * @param executionContext
     * @param origUri
     * @param newUri
     */
    protected void copyFileResource(ExecutionContext executionContext,
                                    String origUri,
                                    String newUri) {

        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();

        // The parent folder is the new URI cut at its last "/", e.g. ".../default/css" for
        // ".../default/css/a.css".
        String newParentFolder = newUri.substring(0, newUri.lastIndexOf("/"));

        // The source must be in the cache, since no repository lookup is made for origUri.
        RepoFileResource newRes = cloneFileResource(cache.themeResources.get(origUri), newParentFolder);

        repositoryServiceSaveResource(executionContext, newRes);

    }

    /**
     * update resource if change in default theme found in parent theme
     *
     * @param executionContext
     * @param origUri
     * @param newUri
     */
    protected void updateFileResource(ExecutionContext executionContext,
                                      String origUri,
                                      String newUri) {

        // origUri names the parent's resource and newUri the child's, so oldRes here is the
        // parent's copy and newRes the child's.
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();

        // update resource with label and description comming from parent
        RepoFileResource oldRes = cache.themeResources.get(origUri);
        RepoFileResource newRes = cache.themeResources.get(newUri);
        newRes.setLabel(oldRes.getLabel());
        newRes.setDescription(oldRes.getDescription());
        newRes.setUpdateDate(oldRes.getUpdateDate());
        newRes.setReference(deReference(oldRes));
        // The child's own data is cleared so its content comes only from the reference to the
        // parent's resource.
        newRes.setData(null);

        repositoryServiceSaveResource(executionContext, newRes);
    }

    /**
     * propagate an active theme change of the organization
     *
     * @param executionContext
     * @param tenantId
     */
    @Override
    public void propagateActiveThemeChange(ExecutionContext executionContext, String tenantId) {
        // Unlike assembleDefaultTheme, this always installs a fresh cache, replacing any that was
        // set.
        if (ImportRunMonitor.isImportRun()) return;
        try {
            themeChangeThreadLocalCacheThreadLocal.set(new ThemeChangeThreadLocalCache());
            ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
            // Loads the tenant and each of its ancestors together with their default and active
            // theme folders and resources.
            fillCache(executionContext, tenantId);
            if (log.isTraceEnabled()) {
                log.trace("propagating active theme change for " + tenantId);
            }
            // Rebuilds the default theme of the tenant and of each ancestor below the root,
            // top-down, into the shared cache; the two calls after it write the queued changes.
            this.assembleDefaultThemesForParents(executionContext, this.getCachedTenant(tenantId));
            repositoryService.deleteAll(executionContext, cache.resourcesToDelete, cache.foldersToDelete);
            repositoryService.saveOrUpdateAll(executionContext, cache.resourcesToSaveOrUpdate, cache.foldersToSaveOrUpdate);
        } finally {
            themeChangeThreadLocalCacheThreadLocal.remove();
            // Runs after the cache is removed and also when the propagation failed, so theme
            // lookups for the affected tenants are refreshed either way.
            resetThemeCache(executionContext, tenantId);
        }
    }

    /**
     * clear theme cache for this organization and its sub organizations
     *
     * @param executionContext
     * @param tenantId
     */
    private void resetThemeCache(ExecutionContext executionContext, String tenantId) {
        // clear cache by putting themes uris in the to clear set
        List<Tenant> tenantList = tenantService.getAllSubTenantList(null, tenantId);
        // For each tenant returned, the default theme prefix, and the active theme prefix when it
        // differs, are reported as changed; both end with "/" so the whole folder is covered.
        for (Tenant t : tenantList) {
            themeCache.onThemeResourceChanged(
                    t.getTenantFolderUri() + repositoryConfiguration.getThemeFolderName() + "/" + repositoryConfiguration.getThemeDefaultName() + "/");
            if (t.getTheme() != null && !t.getTheme().equals(repositoryConfiguration.getThemeDefaultName())) {
                themeCache.onThemeResourceChanged(
                        t.getTenantFolderUri() + repositoryConfiguration.getThemeFolderName() + "/" + t.getTheme() + "/");
            }
        }
    }

    /**
     * Requires an installed cache; the recursion on the parent id climbs until a null id or
     * "organizations", so the root and every ancestor are loaded before this tenant.
     */
    protected void fillCache(ExecutionContext executionContext, String tenantId) {
        final ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        Tenant tenant;
        // fill the cache with all parents of the organization, not just the root organization
        if (tenantId != null && !tenantId.equals("organizations")) {
            tenant = tenantService.getTenant(executionContext, tenantId);
            fillCache(null, tenant.getParentId());
        } else {
            tenant = tenantService.getTenant(executionContext, "organizations");
        }
        if (tenant != null) {
            cache.tenants.put(tenant.getId(), tenant);
            String activeTheme = tenant.getTheme();
            // getting folders
            boolean isDefaultTheme = repositoryConfiguration.getThemeDefaultName().equals(activeTheme);
            // The root tenant's theme paths start directly with the theme folder name, so its
            // prefix is empty.
            String parentPath = "organizations".equals(tenant.getId()) ? "" : tenant.getTenantFolderUri();
            // The trailing "%" is the LIKE wildcard, so the pattern matches the theme folder and
            // everything below it.
            String pathTemplateForDefault = parentPath + repositoryConfiguration.getThemeFolderName() +
                    "/" + repositoryConfiguration.getThemeDefaultName() + "%";
            String pathTemplateForActive = isDefaultTheme ? null :
                    parentPath + repositoryConfiguration.getThemeFolderName() +
                            "/" + activeTheme + "%";
            FilterCriteria criteria = FilterCriteria.createFilter(Folder.class);
            FilterElementDisjunction orFilter = criteria.addDisjunction();
            orFilter.addFilterElement(FilterCriteria.createPropertyLikeFilter("URI", pathTemplateForDefault));
            if (!isDefaultTheme)
                orFilter.addFilterElement(FilterCriteria.createPropertyLikeFilter("URI", pathTemplateForActive));
            // Any URI containing "org_template" is excluded from the query.
            criteria.addNegatedFilterElement(FilterCriteria.createPropertyLikeFilter("URI", "%org_template%"));

            List<RepoFolder> folders = repositoryService.findRepoFolders(executionContext, criteria);
            for (RepoFolder folder : folders)
                cache.themeFolders.put(folder.getURI(), folder);
            // getting resources
            criteria = FilterCriteria.createFilter(FileResource.class);
            orFilter = criteria.addDisjunction();
            // Resources are selected by their parent folder's URI using the same patterns as the
            // folder query.
            orFilter.addFilterElement(FilterCriteria.createPropertyLikeFilter("parent.URI", pathTemplateForDefault));
            if (!isDefaultTheme)
                orFilter.addFilterElement(FilterCriteria.createPropertyLikeFilter("parent.URI", pathTemplateForActive));
            criteria.addNegatedFilterElement(FilterCriteria.createPropertyLikeFilter("parent.URI", "%org_template%"));

            List<RepoResource> resources = repositoryService.findRepoResources(executionContext, criteria);
            for (RepoResource resource : resources) {
                // Results of the FileResource query are stored as RepoFileResource, the type all
                // the cache maps hold.
                cache.themeResources.put(resource.getResourceURI(), (RepoFileResource) resource);
            }
        } else {
            // An unknown tenant aborts the whole run with a JSException.
            throw new JSException("Cannot find tenant by ID : " + tenantId);
        }
    }

    protected void fillCacheForOneResource(ExecutionContext executionContext, String uri) {
        final ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();

        String parentTenantId;
        Tenant parentTenant;

        // get this organizationTenant (if org is null then we are working with top level organization)
        parentTenantId = tenantService.getTenantIdBasedOnRepositoryUri(executionContext, uri);
        if (parentTenantId != null) {
            parentTenant = tenantService.getTenant(executionContext, parentTenantId);
        } else {
            parentTenant = tenantService.getTenant(executionContext, "organizations");
        }

        if (parentTenant != null) {
            cache.tenants.put(parentTenant.getId(), parentTenant);
            // fill cache with subTenants (with proper order)
            List<Tenant> subTenants = tenantService.getAllSubTenantList(executionContext, parentTenant.getId());
            // Clearing here drops the entry put just above; the map then holds only the tenants
            // from getAllSubTenantList, which getSubTenants filters by parent id during
            // propagation.
            cache.tenants.clear();
            if (subTenants != null) {
                for (Tenant tenant : subTenants)
                    cache.tenants.put(tenant.getId(), tenant);
            }
            // getting folders
            String parentPath = "organizations".equals(parentTenant.getId()) ? "" : parentTenant.getTenantFolderUri();
            ThemeUtils.ResourceInfo info = themeUtils.getResourceInfo(uri);
            String resourceFolderUriRelativeTo = info.getPathRelativeToTheme();
            // Keeps only the folder part of the path inside the theme, e.g. "images/icons/x.png"
            // becomes "images/icons"; a path whose only "/" is at index 0, or that has none, gives
            // "".
            if (resourceFolderUriRelativeTo.lastIndexOf("/") > 0) {
                resourceFolderUriRelativeTo = resourceFolderUriRelativeTo.substring(0, resourceFolderUriRelativeTo.lastIndexOf("/"));
            } else {
                resourceFolderUriRelativeTo = "";
            }
            String themesDefault = repositoryConfiguration.getThemeFolderName() + "/" + repositoryConfiguration.getThemeDefaultName();
            // The "%" after "/organizations/" matches any tenant path below, so the pattern
            // selects the folder at the same theme-relative place in the default theme of every
            // matching organization.
            String pathTemplate = parentPath + "/organizations/%" + themesDefault + resourceFolderUriRelativeTo;
            String resourceName = uri.substring(uri.lastIndexOf("/") + 1);
            FilterCriteria criteria = FilterCriteria.createFilter(Folder.class);
            criteria.addFilterElement(FilterCriteria.createPropertyLikeFilter("URI", pathTemplate));
            List<RepoFolder> folders = repositoryService.findRepoFolders(executionContext, criteria);
            for (RepoFolder folder : folders)
                cache.themeFolders.put(folder.getURI(), folder);
            // getting resources
            criteria = FilterCriteria.createFilter(FileResource.class);
            criteria.addFilterElement(FilterCriteria.createPropertyLikeFilter("parent.URI", pathTemplate));
            // Only resources with the same file name are loaded, so the cache stays small and
            // lookups of other resources read as absent.
            criteria.addFilterElement(FilterCriteria.createPropertyEqualsFilter("name", resourceName));
            List<RepoResource> resources = repositoryService.findRepoResources(executionContext, criteria);
            for (RepoResource resource : resources) {
                cache.themeResources.put(resource.getResourceURI(), (RepoFileResource) resource);
            }
        } else {
            throw new JSException("Cannot find tenant by ID : " + parentTenantId);
        }
    }


    /**
     * Requires an installed cache; loads the tenant, its parent and all resources of the parent's
     * default and, if different, active theme.
     */
    protected void fillCacheForNewTenant(ExecutionContext executionContext, String tenantId) {
        final ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        Tenant tenant = tenantService.getTenant(executionContext, tenantId);
        Tenant parentTenant = tenantService.getTenant(executionContext, tenant.getParentId());
        cache.tenants.put(tenant.getId(), tenant);
        cache.tenants.put(parentTenant.getId(), parentTenant);
        String parentActiveTheme = parentTenant.getTheme();
        boolean isDefault = repositoryConfiguration.getThemeDefaultName().equals(parentActiveTheme);
        // getting folders and resources
        String parentTenantFolderUri = parentTenant.getTenantFolderUri();
        // A trailing "/" is removed from the parent folder URI before the theme folder name is
        // appended.
        if (parentTenantFolderUri.endsWith("/")) {
            parentTenantFolderUri = parentTenantFolderUri.substring(0, parentTenantFolderUri.length() - 1);
        }
        String parentDefaultThemeFolderURI = parentTenantFolderUri +
                repositoryConfiguration.getThemeFolderName() + "/" +
                repositoryConfiguration.getThemeDefaultName();
        String parentActiveThemeFolderURI = parentTenantFolderUri +
                repositoryConfiguration.getThemeFolderName() + "/" +
                parentActiveTheme;
        FilterCriteria criteria = FilterCriteria.createFilter(FileResource.class);
        if (isDefault) {
            // The ancestor folder filter selects every file resource at any depth below the given
            // theme folder.
            criteria.addFilterElement(FilterCriteria.createAncestorFolderFilter(parentDefaultThemeFolderURI));
        } else {
            FilterElementDisjunction orFilter = criteria.addDisjunction();
            orFilter.addFilterElement(FilterCriteria.createAncestorFolderFilter(parentDefaultThemeFolderURI));
            orFilter.addFilterElement(FilterCriteria.createAncestorFolderFilter(parentActiveThemeFolderURI));
        }
        List<RepoResource> resources = repositoryService.findRepoResources(executionContext, criteria);
        for (RepoResource resource : resources) {
            cache.themeResources.put(resource.getResourceURI(), (RepoFileResource) resource);
            // Each resource's direct parent folder is cached; folders that hold no file resources
            // are not loaded by this query.
            cache.themeFolders.put(resource.getParent().getURI(), resource.getParent());
        }

        // prepare default theme folder for resources to be inserted
        String themePath = tenant.getTenantFolderUri() +
                repositoryConfiguration.getThemeFolderName() + "/" +
                repositoryConfiguration.getThemeDefaultName();
        // The tenant's default theme folder chain is created directly through repositoryService,
        // not queued; the folder is then read back with a query and put in the cache.
        ensureFolderUri(themePath);

        // add it to cache
        FilterCriteria defaultThemeFolderCriteria = FilterCriteria.createFilter(Folder.class);
        defaultThemeFolderCriteria.addFilterElement(FilterCriteria.createPropertyEqualsFilter("URI", themePath));
        List<RepoFolder> folders = repositoryService.findRepoFolders(executionContext, defaultThemeFolderCriteria);

        // A missing folder after ensureFolderUri aborts with a JSException.
        if (folders == null || folders.isEmpty()) {
            log.error("Cannot find default theme folder for tenant : " + tenantId);
            throw new JSException("Cannot find default theme folder for tenant : " + tenantId);
        } else {
            // With this folder cached, assembleDefaultTheme takes its existing-folder branch for
            // the tenant and synchronizes by difference.
            cache.themeFolders.put(folders.get(0).getURI(), folders.get(0));
        }

    }

    //
    // locally cached data access methods
    //

    protected RepoFileResource repositoryServiceGetResource(ExecutionContext executionContext, String uri) {
        // In cache mode only preloaded or saved resources are found; a resource that exists in the
        // repository but was not loaded reads as null.
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        if (cache != null) return cache.themeResources.get(uri);
        return (RepoFileResource) repositoryService.findByURI(RepoFileResource.class, uri, false);
    }

    /**
     * In cache mode the resource is queued, put in the cache so later lookups in this run see it,
     * and reported to the theme cache at once, before the flush; without a cache it is saved
     * immediately.
     */
    protected void repositoryServiceSaveResource(ExecutionContext executionContext, RepoFileResource resource) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        if (cache != null) {
            cache.resourcesToSaveOrUpdate.add(resource);
            cache.themeResources.put(resource.getResourceURI(), resource);
            themeCache.onThemeResourceChanged(resource.getResourceURI());
        } else {
            List<RepoResource> toSave = new ArrayList<RepoResource>(1);
            toSave.add(resource);
            repositoryService.saveOrUpdateAll(executionContext, toSave, null);
        }
    }

    /**
     * In cache mode whatever the cache holds for the URI is queued and the entry removed, so later
     * lookups in this run treat it as gone.
     */
    protected void repositoryServiceDeleteResource(ExecutionContext executionContext, String uri) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        if (cache != null) {
            cache.resourcesToDelete.add(cache.themeResources.get(uri));
            cache.themeResources.remove(uri);
        } else {
            repositoryService.deleteResource(executionContext, uri);
        }
    }

    /**
     * Outside a run this always returns null; folders are looked up only in the cache.
     */
    protected RepoFolder repositoryServiceGetFolder(ExecutionContext executionContext, String uri) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        if (cache != null)
            return cache.themeFolders.get(uri);
        return null;
    }

    /**
     * Must only be called while a cache is installed; there is no direct write path for folders
     * here.
     */
    protected void repositoryServiceSaveFolder(ExecutionContext executionContext, RepoFolder folder) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        cache.foldersToSaveOrUpdate.add(folder);
        cache.themeFolders.put(folder.getURI(), folder);
    }

    /**
     * Must only be called while a cache is installed; queues the cached folder and drops it from
     * the cache.
     */
    protected void repositoryServiceDeleteFolder(ExecutionContext executionContext, String uri) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        cache.foldersToDelete.add(cache.themeFolders.get(uri));
        cache.themeFolders.remove(uri);
    }

    /**
     * Read-through lookup: the cache is checked first, and a tenant fetched from tenantService is
     * added to it while a run is active.
     */
    protected Tenant tenantServiceGetTenant(ExecutionContext executionContext, String tenantId) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        Tenant tenant = null;
        if (cache != null)
            tenant = cache.tenants.get(tenantId);
        if (tenant == null) {
            tenant = tenantService.getTenant(executionContext, tenantId);
            if (tenant != null && cache != null)
                cache.tenants.put(tenantId, tenant);
        }
        return tenant;
    }

    /**
     * Scans the cached tenants for direct children of parentTenantId; returns an empty list, never
     * null, when none match.
     */
    protected List<Tenant> getSubTenants(String parentTenantId) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        List<Tenant> subTenants = new ArrayList<Tenant>();
        for (Tenant tenant : cache.tenants.values())
            if (parentTenantId.equals(tenant.getParentId()))
                subTenants.add(tenant);
        return subTenants;
    }

    /**
     * Linear scan of the cached tenants; returns null when the id is not cached.
     */
    protected Tenant getCachedTenant(String tenantId) {
        ThemeChangeThreadLocalCache cache = themeChangeThreadLocalCacheThreadLocal.get();
        for (Tenant tenant : cache.tenants.values())
            if (tenantId.equals(tenant.getId())) return tenant;
        return null;
    }


    // GETTERS SETTERS

    public HibernateRepositoryService getRepositoryService() {
        // Collaborators are set through these accessors before the service is used; each method
        // above reads the fields directly.
        return repositoryService;
    }

    public void setRepositoryService(HibernateRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setUserAndRoleConfiguration(UserAndRoleConfiguration userAndRoleConfiguration) {
        this.userAndRoleConfiguration = userAndRoleConfiguration;
    }

    public UserAndRoleConfiguration getUserAndRoleConfiguration() {
        return userAndRoleConfiguration;
    }

    public void setRepositoryConfiguration(RepositoryConfiguration repositoryConfiguration) {
        this.repositoryConfiguration = repositoryConfiguration;
    }

    public RepositoryConfiguration getRepositoryConfiguration() {
        return repositoryConfiguration;
    }

    public ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    public ThemeUtils getThemeUtils() {
        return themeUtils;
    }

    public void setThemeUtils(ThemeUtils themeUtils) {
        this.themeUtils = themeUtils;
    }

    public ThemeCache getThemeCache() {
        return themeCache;
    }

    public void setThemeCache(ThemeCache themeCache) {
        this.themeCache = themeCache;
    }
}
