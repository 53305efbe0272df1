/*
 * Stand-in for com.brirenex.jasperserver.api.search.SearchCriteriaFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

public interface SearchCriteriaFactory {

    SearchCriteriaFactory newFactory(String type);
}
