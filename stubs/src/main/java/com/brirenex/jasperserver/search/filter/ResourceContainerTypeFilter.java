/*
 * Stand-in for com.brirenex.jasperserver.search.filter.ResourceContainerTypeFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Restrictions;

/**
 * Restricts a search to the resource types of the search criteria.
 */
public class ResourceContainerTypeFilter extends BaseSearchFilter {
    private static final long serialVersionUID = 1L;

    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        RepositorySearchCriteria searchCriteria = (RepositorySearchCriteria) getTypedAttribute(context, RepositorySearchCriteria.class);
        if (searchCriteria != null) {
            List<String> types = getSubqueryResourceTypes(searchCriteria);
            if (!types.isEmpty()) {
                criteria.add(Restrictions.in("resourceType", types));
            }
        }
    }

    /** The resource types searched for, as a new modifiable list. */
    protected List<String> getSubqueryResourceTypes(RepositorySearchCriteria repositorySearchCriteria) {
        List<String> types = repositorySearchCriteria.getResourceTypes();
        return types != null ? new ArrayList<String>(types) : new ArrayList<String>();
    }
}
