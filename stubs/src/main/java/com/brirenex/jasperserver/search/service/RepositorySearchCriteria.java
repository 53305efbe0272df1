/*
 * Stand-in for com.brirenex.jasperserver.search.service.RepositorySearchCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service;

import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.search.mode.SearchMode;

import java.util.List;

/**
 * What a repository search looks for: where, which text and resource types, which page, in which order, with which
 * extra filters. It travels to the filters as an attribute of the execution context.
 */
public interface RepositorySearchCriteria {

    String getFolderUri();

    void setFolderUri(String folderUri);

    String getSearchText();

    void setSearchText(String searchText);

    int getStartIndex();

    void setStartIndex(int startIndex);

    int getMaxCount();

    void setMaxCount(int maxCount);

    SearchMode getSearchMode();

    void setSearchMode(SearchMode searchMode);

    String getSortBy();

    void setSortBy(String sortBy);

    List<String> getResourceTypes();

    void setResourceTypes(List<String> resourceTypes);

    List<SearchFilter> getCustomFilters();

    void setCustomFilters(List<SearchFilter> customFilters);
}
