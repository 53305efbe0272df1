/*
 * Limits repository searches to a folder subtree. Organization folder paths are handled here; all
 * other paths, organization template folders among them, go to the inherited filter.
 * setConfiguration must be called first, because the restriction method reads the organizations
 * and public folder URIs from it.
 */
package com.brirenex.ji.search.filter;

import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.search.SearchCriteria;

import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.context.SecurityContextHolder;

public class FolderFilter extends com.brirenex.jasperserver.search.filter.FolderFilter {

    private RepositoryConfiguration configuration;
    private static final String BASE_ORGANIZATION = "/organizations";

    public void setConfiguration(RepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected boolean addSearchModeFolderRestrictions(SearchCriteria criteria,
                                                      Disjunction disjunction, String folderUri,
                                                      String alias, boolean addPublic) {

        boolean needToAddPublic = addPublic;

        // matches() needs the whole URI to fit a pattern that repeats the organizations folder
        // plus one segment zero or more times. With /organizations as that folder,
        // /organizations/a, /organizations/a/organizations/b and an empty URI all match, but
        // /organizations/a/reports does not.
        if (folderUri.matches("^(?:" + configuration.getOrganizationsFolderUri() + "/([^/]+))*")
                // organization template folders are left to the base filter
                && !folderUri.contains("/organizations/org_template")) {
            Disjunction folderUriCriterion = Restrictions.disjunction();
            folderUriCriterion.add(Restrictions.like(alias + ".URI",
                    createSubFoldersLikeUri(folderUri)));
            folderUriCriterion.add(Restrictions.eq(alias + ".URI", folderUri));
            // The public folder and its subfolders are added to the same disjunction. Clearing the
            // flag makes the return value show that they are already covered.
            if (needToAddPublic) {
                String publicFolderUri = configuration.getPublicFolderUri();
                folderUriCriterion.add(Restrictions.like(alias + ".URI",
                        createSubFoldersLikeUri(publicFolderUri)));
                folderUriCriterion.add(Restrictions.eq(alias + ".URI", publicFolderUri));
                needToAddPublic = false;
            }
            // Without an outer disjunction, the criterion is added to the criteria directly.
            if (disjunction == null) {
                criteria.add(folderUriCriterion);
            } else {
                disjunction.add(folderUriCriterion);
            }
        } else {
            super.addSearchModeFolderRestrictions(criteria, disjunction,
                    folderUri, alias, needToAddPublic);
        }
        // In the delegating branch, the incoming flag is returned unchanged.
        return needToAddPublic;
    }

    private String getCurrentRoot() {
        String currentRoot = (SecurityContextHolder.getContext().getAuthentication() != null)?
                ((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId() : null;
        return currentRoot == null ? BASE_ORGANIZATION : BASE_ORGANIZATION + "/" + currentRoot;
    }
}
