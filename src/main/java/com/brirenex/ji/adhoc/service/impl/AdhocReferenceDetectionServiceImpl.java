/*
 * Finds repository resources that refer to a given resource: dashboards that include it, and
 * report units that depend on a data source. The two dashboard methods copy the caller's context
 * attributes into a runtime execution context and add a RepositorySearchCriteria with a custom
 * filter. They then pass the same filter, a name-then-id sorter and a transformer factory to the
 * repository service, so the count and the paged list cover the same set. Report-unit lookup is
 * delegated directly to the repository service.
 */
package com.brirenex.ji.adhoc.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.jasperserver.api.search.BasicTransformerFactory;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;
import com.brirenex.jasperserver.search.service.impl.RepositorySearchCriteriaImpl;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.service.AdhocReferenceDetectionService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * SUPPORTS joins a caller's transaction when one exists and otherwise runs without one; readOnly
 * marks every method as read-only.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class AdhocReferenceDetectionServiceImpl extends HibernateDaoImpl implements AdhocReferenceDetectionService {

    private RepositoryService repositoryService;
    private SearchCriteriaFactory searchCriteriaFactory;

    public int findDashboardsCount(ExecutionContext executionContext, Resource resource) {
        ExecutionContext extendedExecutionContext = ExecutionContextImpl.getRuntimeExecutionContext();
        // Copying the attributes into a new list means that adding the search criteria in
        // prepareCustomFilters changes only the runtime context, not the caller's.
        extendedExecutionContext.setAttributes(new ArrayList(executionContext.getAttributes()));

        // Uses the same filter and sorter as findDashboards, so this count matches the total that
        // paged calls can return.
        return repositoryService.getResourcesCount(
                extendedExecutionContext,
                searchCriteriaFactory.newFactory(DashboardResource.class.getName()),
                prepareCustomFilters(extendedExecutionContext, resource),
                new URISorter(),
                new BasicTransformerFactory());
    }


    /**
     * firstResult and maxResults are passed straight through to getResources for paging.
     */
    public List<ResourceLookup> findDashboards(ExecutionContext executionContext, Resource resource, int firstResult, int maxResults) {
        ExecutionContext extendedExecutionContext = ExecutionContextImpl.getRuntimeExecutionContext();
        extendedExecutionContext.setAttributes(new ArrayList(executionContext.getAttributes()));

        return repositoryService.getResources(
                extendedExecutionContext,
                searchCriteriaFactory.newFactory(DashboardResource.class.getName()),
                prepareCustomFilters(extendedExecutionContext, resource),
                new URISorter(),
                new BasicTransformerFactory(),
                firstResult,
                maxResults);
    }

    /**
     * Joins each dashboard's "resources" collection as alias resource and that resource's parent
     * folder as alias parent. Both checks must hold, so a resource with name sales and parent path
     * /reports matches only dashboards that hold that item from that folder.
     */
    private SearchFilter createDashboardsFilter(final Resource resource) {
        return new SearchFilter() {
            public void applyRestrictions(String baseClass, ExecutionContext ec,
                                          SearchCriteria criteria) {
                criteria.createAlias("resources", "resource");
                criteria.add(Restrictions.eq("resource.name", resource.getName()));
                criteria.createAlias("resource.parent", "parent");
                criteria.add(Restrictions.eq("parent.URI", resource.getParentPath()));
            }
        };
    }

    /**
     * Has a side effect: the criteria holding the filter is added to ec's attribute list. The
     * returned list is the same filter list, which the caller passes as the custom-filters
     * argument.
     */
    private List<SearchFilter> prepareCustomFilters(ExecutionContext ec, Resource resource) {
        RepositorySearchCriteria rsc = new RepositorySearchCriteriaImpl();
        SearchFilter filter = createDashboardsFilter(resource);
        rsc.setCustomFilters(Arrays.asList(filter));
        ec.getAttributes().add(rsc);
        return rsc.getCustomFilters();
    }

    public List<ResourceLookup> findReportUnitReferences(ExecutionContext executionContext, String dataSourceUri, int limit) {
        // Starts at offset 0 and passes limit as the maximum count; the criteria factory itself is
        // handed over, not a factory for a specific type.
        return repositoryService.getDependentResources(executionContext, dataSourceUri, searchCriteriaFactory, 0, limit);
    }


    /**
     * Sorts by name and then by id, so resources that share a name still come out in a stable
     * order; the projection selects only the name property.
     */
    class URISorter extends SearchSorter implements Serializable {
        private static final String NAME_PROPERTY = "name";
        private static final String ID_PROPERTY = "id";

        protected void addOrder(String baseClass, ExecutionContext ec, SearchCriteria criteria) {
            criteria.addOrder(Order.asc(NAME_PROPERTY)).addOrder(Order.asc(ID_PROPERTY));
        }

        protected void addProjection(String baseClass, ExecutionContext ec, SearchCriteria criteria) {
            criteria.addProjection(Projections.property(NAME_PROPERTY));
        }
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public SearchCriteriaFactory getSearchCriteriaFactory() {
        return searchCriteriaFactory;
    }

    public void setSearchCriteriaFactory(SearchCriteriaFactory searchCriteriaFactory) {
        this.searchCriteriaFactory = searchCriteriaFactory;
    }
}
