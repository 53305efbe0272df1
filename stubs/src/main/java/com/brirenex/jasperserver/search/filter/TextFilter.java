/*
 * Stand-in for com.brirenex.jasperserver.search.filter.TextFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.ResourceCriterionUtils;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import org.hibernate.criterion.Criterion;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Restricts a search to resources matching the search text.
 */
public class TextFilter extends HibernateDaoSupport implements SearchFilter {

    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        Criterion textCriterion = ResourceCriterionUtils.getTextCriterion(getText(context));
        if (textCriterion != null) {
            criteria.add(textCriterion);
        }
    }

    /** The search text of the criteria in the context, or null. */
    protected String getText(ExecutionContext context) {
        RepositorySearchCriteria searchCriteria =
                (RepositorySearchCriteria) BaseSearchFilter.getTypedAttribute(context, RepositorySearchCriteria.class);
        return searchCriteria != null ? searchCriteria.getSearchText() : null;
    }
}
