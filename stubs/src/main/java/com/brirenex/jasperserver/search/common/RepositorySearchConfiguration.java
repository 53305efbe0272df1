/*
 * Stand-in for com.brirenex.jasperserver.search.common.RepositorySearchConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.common;

import com.brirenex.jasperserver.api.search.SearchFilter;

import java.util.List;
import java.util.Map;

/**
 * Settings of one search mode: page size, the filters always applied and those a search may ask for by name.
 */
public class RepositorySearchConfiguration {
    private int itemsPerPage;
    private List<SearchFilter> systemFilters;
    private Map<String, SearchFilter> customFilters;

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public List<SearchFilter> getSystemFilters() {
        return systemFilters;
    }

    public void setSystemFilters(List<SearchFilter> systemFilters) {
        this.systemFilters = systemFilters;
    }

    public Map<String, SearchFilter> getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(Map<String, SearchFilter> customFilters) {
        this.customFilters = customFilters;
    }
}
