package com.brirenex.ji.search.filter;

import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.war.common.ConfigurationBean;

import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

/*
 * This class overrides method of FolderFilter in CE. 
 * When searching inside organization folders, results are limited to the organization
 * folder subtree and the public folder subtree.
 */
public class FolderFilter extends com.brirenex.jasperserver.search.filter.FolderFilter {
	private ConfigurationBean configurationBean;
	
	public void setConfigurationBean(ConfigurationBean configurationBean) {
		this.configurationBean = configurationBean;
	}

	/**
	 * Only a URI made entirely of organizations-folder/name pairs gets the combined
	 * organization-plus-public scope. With an organizations folder of /organizations, both
	 * /organizations/a and /organizations/a/organizations/b match, but /organizations/a/reports
	 * falls to the CE rules.
	 */
	@Override
	protected void addSearchModeFolderRestrictions(SearchCriteria criteria, String folderUri, String alias) {
		if (folderUri.matches("^(?:" + configurationBean.getOrganizationsFolderUri() + "/([^/]+))*")) {
			String publicFolderUri = configurationBean.getPublicFolderUri();
			
			// A resource passes if any one of the four terms below holds.
			Disjunction folderUriCriterion = Restrictions.disjunction();
			// Org folder subtree
			folderUriCriterion.add(Restrictions.like(alias + ".URI", createSubFoldersLikeUri(folderUri)));
			// The like term covers subfolders; equality adds the folder itself.
			folderUriCriterion.add(Restrictions.eq(alias + ".URI", folderUri));
			// Public folder subtree
			folderUriCriterion.add(Restrictions.like(alias + ".URI", createSubFoldersLikeUri(publicFolderUri)));
			folderUriCriterion.add(Restrictions.eq(alias + ".URI", publicFolderUri));
			
			criteria.add(folderUriCriterion);
			
		} else {
			// Not inside organization folders, so use default restrictions from CE
			super.addSearchModeFolderRestrictions(criteria, folderUri, alias);
		}
	}
}
