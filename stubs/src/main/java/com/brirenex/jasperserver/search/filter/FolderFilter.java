/*
 * Stand-in for com.brirenex.jasperserver.search.filter.FolderFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.search.mode.SearchMode;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

/**
 * Restricts a search to the folder of the search criteria: in search mode the folder with its subfolders, when
 * browsing the folder's own resources.
 */
public class FolderFilter extends BaseSearchFilter {
    private static final long serialVersionUID = 1L;

    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        RepositorySearchCriteria searchCriteria = (RepositorySearchCriteria) getTypedAttribute(context, RepositorySearchCriteria.class);
        String folderUri = searchCriteria != null ? searchCriteria.getFolderUri() : null;
        if (folderUri == null) {
            return;
        }
        String alias = criteria.getAlias("parent", "p");
        if (searchCriteria.getSearchMode() == SearchMode.SEARCH) {
            // Public is offered to the override; the base itself never adds it to a folder search.
            addSearchModeFolderRestrictions(criteria, null, folderUri, alias, true);
        } else {
            criteria.add(Restrictions.eq(alias + ".URI", folderUri));
        }
    }

    /**
     * Adds "in the folder or below it" to the disjunction, or to the criteria when there is none.
     *
     * @return whether the public folder still needs to be added by the caller
     */
    protected boolean addSearchModeFolderRestrictions(SearchCriteria criteria, Disjunction disjunction, String folderUri,
                                                      String alias, boolean addPublic) {
        Disjunction folderUriCriterion = Restrictions.disjunction();
        folderUriCriterion.add(Restrictions.like(alias + ".URI", createSubFoldersLikeUri(folderUri)));
        folderUriCriterion.add(Restrictions.eq(alias + ".URI", folderUri));
        if (disjunction == null) {
            criteria.add(folderUriCriterion);
        } else {
            disjunction.add(folderUriCriterion);
        }
        return addPublic;
    }

    /** Like-pattern of everything below the folder: "/a/b" gives "/a/b/%". */
    protected String createSubFoldersLikeUri(String folderUri) {
        return folderUri.endsWith("/") ? folderUri + "%" : folderUri + "/%";
    }
}
