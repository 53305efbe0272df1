/*
 * Stand-in for com.brirenex.jasperserver.search.common.RepositorySearchConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.common;

import com.brirenex.jasperserver.api.search.SearchFilter;

import java.util.List;

/**
 * Settings of one search mode: page size and the filters always applied.
 */
public class RepositorySearchConfiguration {
    private int itemsPerPage;
    private List<SearchFilter> systemFilters;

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
}
