/*
 * Stand-in for com.brirenex.jasperserver.api.search.SearchCriteriaFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.util.List;

public interface SearchCriteriaFactory {

    SearchCriteriaFactory newFactory(String type);

    /** Criteria over the factory's type, with the restrictions of each filter added. */
    SearchCriteria create(ExecutionContext context, List<SearchFilter> filters);
}
