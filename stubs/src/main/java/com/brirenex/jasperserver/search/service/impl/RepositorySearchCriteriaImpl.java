/*
 * Stand-in for com.brirenex.jasperserver.search.service.impl.RepositorySearchCriteriaImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service.impl;

import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.search.mode.SearchMode;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import java.io.Serializable;
import java.util.List;

public class RepositorySearchCriteriaImpl implements RepositorySearchCriteria, Serializable {
    private static final long serialVersionUID = 1L;

    private String folderUri;
    private String searchText;
    private int startIndex;
    private int maxCount;
    private SearchMode searchMode;
    private String sortBy;
    private List<String> resourceTypes;
    private List<SearchFilter> customFilters;

    public String getFolderUri() {
        return folderUri;
    }

    public void setFolderUri(String folderUri) {
        this.folderUri = folderUri;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public List<String> getResourceTypes() {
        return resourceTypes;
    }

    public void setResourceTypes(List<String> resourceTypes) {
        this.resourceTypes = resourceTypes;
    }

    public List<SearchFilter> getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(List<SearchFilter> customFilters) {
        this.customFilters = customFilters;
    }

    /**
     * Fluent builder of search criteria.
     */
    public static class Builder {
        private final RepositorySearchCriteriaImpl criteria = new RepositorySearchCriteriaImpl();

        public Builder setFolderUri(String folderUri) {
            criteria.setFolderUri(folderUri);
            return this;
        }

        public Builder setSearchText(String searchText) {
            criteria.setSearchText(searchText);
            return this;
        }

        public Builder setStartIndex(int startIndex) {
            criteria.setStartIndex(startIndex);
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            criteria.setMaxCount(maxCount);
            return this;
        }

        public Builder setSearchMode(SearchMode searchMode) {
            criteria.setSearchMode(searchMode);
            return this;
        }

        public Builder setSortBy(String sortBy) {
            criteria.setSortBy(sortBy);
            return this;
        }

        public RepositorySearchCriteria getCriteria() {
            return criteria;
        }
    }
}
