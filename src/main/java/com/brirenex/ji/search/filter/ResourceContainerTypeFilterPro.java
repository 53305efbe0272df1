/*
 * Changes the subquery types taken from the inherited filter: when DataDefinerUnit is present,
 * ReportUnit takes its place in the search.
 */
package com.brirenex.ji.search.filter;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.search.filter.ResourceContainerTypeFilter;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import java.util.List;

public class ResourceContainerTypeFilterPro extends ResourceContainerTypeFilter {

    @Override
    protected List<String> getSubqueryResourceTypes(
            RepositorySearchCriteria repositorySearchCriteria) {
        List<String> baseTypes = super.getSubqueryResourceTypes(repositorySearchCriteria);
        // remove deletes only the first occurrence and returns false when there is none, in which
        // case the list is returned untouched.
        if (baseTypes.remove(DataDefinerUnit.class.getName())) {
            baseTypes.add(ReportUnit.class.getName());
        }
        return baseTypes;
    }
}
