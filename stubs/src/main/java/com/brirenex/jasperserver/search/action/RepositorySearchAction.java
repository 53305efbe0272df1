/*
 * Stand-in for com.brirenex.jasperserver.search.action.RepositorySearchAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.action;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.api.search.TransformerFactory;
import com.brirenex.jasperserver.search.common.RepositorySearchConfiguration;
import com.brirenex.jasperserver.search.common.ResourceDetails;
import com.brirenex.jasperserver.search.filter.TextFilter;
import com.brirenex.jasperserver.search.service.ResourceService;
import com.brirenex.jasperserver.search.state.State;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.search.mode.SearchMode;
import com.brirenex.jasperserver.search.service.impl.RepositorySearchCriteriaImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Web Flow action of the repository search page: reads a page of results from the repository, starting at the
 * state's result index.
 */
public class RepositorySearchAction extends MultiAction {

    protected RepositoryService repository;
    protected ResourceService resourceService;
    protected TextFilter textFilter;
    protected ResourceLoadStrategy resourceLoadStrategy = new ResourceLoadStrategy();
    protected boolean methodOverride;
    private RepositorySearchConfiguration configuration;
    private SearchCriteriaFactory searchCriteriaFactory;
    private SearchSorter sorter;
    private TransformerFactory transformerFactory;

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public void setResourceService(ResourceService resourceService) {
        this.resourceService = resourceService;
    }

    public void setTextFilter(TextFilter textFilter) {
        this.textFilter = textFilter;
    }

    public void setResourceLoadStrategy(ResourceLoadStrategy resourceLoadStrategy) {
        this.resourceLoadStrategy = resourceLoadStrategy;
    }

    public void setConfiguration(RepositorySearchConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setSearchCriteriaFactory(SearchCriteriaFactory searchCriteriaFactory) {
        this.searchCriteriaFactory = searchCriteriaFactory;
    }

    public void setSorter(SearchSorter sorter) {
        this.sorter = sorter;
    }

    public void setTransformerFactory(TransformerFactory transformerFactory) {
        this.transformerFactory = transformerFactory;
    }

    protected RepositorySearchConfiguration getConfiguration(RequestContext context) {
        return configuration;
    }

    /**
     * Flow step of the search page: searches the request's folderUri (default "/") and below for the request's text
     * and resourceType (comma-separated, optional) with the configuration's filters and the custom ones the request
     * names as "filter" (unknown names are ignored), and puts the first page of results in request scope as "results".
     */
    public Event search(RequestContext context) {
        RepositorySearchCriteriaImpl criteria = new RepositorySearchCriteriaImpl();
        String folderUri = context.getRequestParameters().get("folderUri");
        criteria.setFolderUri(folderUri != null && !folderUri.isEmpty() ? folderUri : "/");
        criteria.setSearchText(context.getRequestParameters().get("text"));
        criteria.setSearchMode(SearchMode.SEARCH);
        String resourceType = context.getRequestParameters().get("resourceType");
        if (resourceType != null && !resourceType.isEmpty()) {
            criteria.setResourceTypes(new ArrayList<String>(Arrays.asList(resourceType.split(","))));
        }
        List<SearchFilter> customFilters = new ArrayList<SearchFilter>();
        String[] filterNames = context.getRequestParameters().getArray("filter");
        if (filterNames != null && getConfiguration(context).getCustomFilters() != null) {
            for (String filterName : filterNames) {
                SearchFilter filter = getConfiguration(context).getCustomFilters().get(filterName);
                if (filter != null) {
                    customFilters.add(filter);
                }
            }
        }
        criteria.setCustomFilters(customFilters);
        ExecutionContextImpl executionContext = new ExecutionContextImpl();
        executionContext.setAttributes(new ArrayList());
        executionContext.getAttributes().add(criteria);
        List<SearchFilter> filters = new ArrayList<SearchFilter>();
        if (getConfiguration(context).getSystemFilters() != null) {
            filters.addAll(getConfiguration(context).getSystemFilters());
        }
        filters.addAll(customFilters);
        State state = new State();
        context.getFlowScope().put("state", state);
        context.getRequestScope().put("results", getResults(context, executionContext, state, filters));
        return success();
    }

    /** One page of results, from the state's result index on. */
    protected List<ResourceDetails> getResults(RequestContext context, ExecutionContext executionContext, State state,
                                               List<SearchFilter> filters) {
        int itemsPerPage = getConfiguration(context).getItemsPerPage();
        List<ResourceLookup> lookups = performSearch(context, executionContext, state, filters, itemsPerPage);
        state.updateResultState(state.getResultIndex() + lookups.size(), state.getResultsCount());
        List<ResourceDetails> details = new ArrayList<ResourceDetails>(lookups.size());
        for (ResourceLookup lookup : lookups) {
            details.add(resourceService.getResourceDetails(lookup));
        }
        return details;
    }

    /** Up to the given number of resources, from the state's result index on; also refreshes the results count. */
    protected List<ResourceLookup> performSearch(RequestContext context, ExecutionContext executionContext, State state,
                                                 List<SearchFilter> filters, int itemsToLoad) {
        int count = repository.getResourcesCount(executionContext, searchCriteriaFactory, filters, sorter, transformerFactory);
        state.updateResultState(state.getResultIndex(), count);
        List<ResourceLookup> result = repository.getResources(executionContext, searchCriteriaFactory, filters, sorter,
                transformerFactory, state.getResultIndex(), itemsToLoad);
        return result != null ? result : new ArrayList<ResourceLookup>();
    }

    /**
     * How many resources to read for a page that already holds some.
     */
    public static class ResourceLoadStrategy {
        public int getItemsToLoadCount(int itemsPerPage, int loadedCount) {
            return Math.max(itemsPerPage - loadedCount, 1);
        }
    }
}
