/*
 * Stand-in for com.brirenex.jasperserver.search.service.impl.RepositorySearchServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.api.search.TransformerFactory;
import com.brirenex.jasperserver.search.common.RepositorySearchConfiguration;
import com.brirenex.jasperserver.search.mode.SearchMode;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Searches the repository: the filters of the search mode's configuration plus those of the criteria, applied by the
 * repository service with the criteria in the execution context.
 */
public class RepositorySearchServiceImpl implements Diagnostic {

    protected RepositoryService repositoryService;
    protected SearchCriteriaFactory defaultSearchCriteriaFactory;
    protected TransformerFactory transformerFactory;
    protected Map<String, List<String>> filterOptionToResourceTypes;
    private Map<SearchMode, RepositorySearchConfiguration> configurations;
    private SearchSorter sorter;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setDefaultSearchCriteriaFactory(SearchCriteriaFactory defaultSearchCriteriaFactory) {
        this.defaultSearchCriteriaFactory = defaultSearchCriteriaFactory;
    }

    public void setTransformerFactory(TransformerFactory transformerFactory) {
        this.transformerFactory = transformerFactory;
    }

    public void setFilterOptionToResourceTypes(Map<String, List<String>> filterOptionToResourceTypes) {
        this.filterOptionToResourceTypes = filterOptionToResourceTypes;
    }

    public void setConfigurations(Map<SearchMode, RepositorySearchConfiguration> configurations) {
        this.configurations = configurations;
    }

    public void setSorter(SearchSorter sorter) {
        this.sorter = sorter;
    }

    protected RepositorySearchConfiguration getConfiguration(SearchMode searchMode) {
        return configurations != null ? configurations.get(searchMode) : null;
    }

    protected SearchSorter getSorter() {
        return sorter;
    }

    /** The filters of the configuration, then the custom filters of the criteria. */
    protected List<SearchFilter> createAllFiltersList(RepositorySearchConfiguration configuration, RepositorySearchCriteria criteria) {
        List<SearchFilter> filters = new ArrayList<SearchFilter>();
        if (configuration != null && configuration.getSystemFilters() != null) {
            filters.addAll(configuration.getSystemFilters());
        }
        if (criteria != null && criteria.getCustomFilters() != null) {
            filters.addAll(criteria.getCustomFilters());
        }
        return filters;
    }

    /** Puts the criteria in the context (a new one when null), in place of any criteria already there. */
    @SuppressWarnings("unchecked")
    protected ExecutionContext putCriteriaToContext(ExecutionContext context, RepositorySearchCriteria criteria) {
        ExecutionContext result = context != null ? context : new ExecutionContextImpl();
        if (result.getAttributes() == null) {
            result.setAttributes(new ArrayList());
        }
        for (Iterator<?> it = result.getAttributes().iterator(); it.hasNext(); ) {
            if (it.next() instanceof RepositorySearchCriteria) {
                it.remove();
            }
        }
        result.getAttributes().add(criteria);
        return result;
    }

    @Override
    public Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData() {
        return new HashMap<DiagnosticAttribute, DiagnosticCallback>();
    }
}
