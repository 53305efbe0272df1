/*
 * Limits search-mode folder queries to the requested folder or the configured public folder, each
 * with its subfolders, combined as one OR restriction.
 */
package com.brirenex.ji.search.filter;

import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.war.common.ConfigurationBean;

import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class FolderFilter extends com.brirenex.jasperserver.search.filter.FolderFilter {

    private ConfigurationBean configurationBean;

    public void setConfigurationBean(ConfigurationBean configurationBean) {
        this.configurationBean = configurationBean;
    }

    @Override
    protected void addSearchModeFolderRestrictions(SearchCriteria criteria, String folderUri, String alias) {
        // The public folder URI comes from the injected configuration bean, so
        // setConfigurationBean must run before any search or this line throws a
        // NullPointerException.
        String publicFolderUri = configurationBean.getPublicFolderUri();
        Disjunction folderUriCriterion = Restrictions.disjunction();
        // Each folder gets two terms, a LIKE on its subfolder pattern and an exact URI match, so a
        // row passes if either fits for either folder.
        folderUriCriterion.add(Restrictions.like(alias + ".URI", createSubFoldersLikeUri(folderUri)));
        folderUriCriterion.add(Restrictions.eq(alias + ".URI", folderUri));
        folderUriCriterion.add(Restrictions.like(alias + ".URI", createSubFoldersLikeUri(publicFolderUri)));
        folderUriCriterion.add(Restrictions.eq(alias + ".URI", publicFolderUri));
        criteria.add(folderUriCriterion);
    }

}
