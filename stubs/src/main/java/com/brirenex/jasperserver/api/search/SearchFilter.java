/*
 * Stand-in for com.brirenex.jasperserver.api.search.SearchFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

public interface SearchFilter {

    void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria);
}
