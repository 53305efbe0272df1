/*
 * Adds three repository counts to the base service's diagnostic data: domains, dashboards and ad
 * hoc views. One search criteria is built rooted at "/" in SEARCH mode and sorted by name. A
 * configuration, a Resource criteria factory and a sorter are captured once and shared by three
 * callbacks. Each callback sets the criteria's resource types and asks the repository service for
 * a count. The map from the superclass is returned with these entries added.
 */
package com.brirenex.ji.search.service.impl;

import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.search.common.RepositorySearchConfiguration;
import com.brirenex.jasperserver.search.mode.SearchMode;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;
import com.brirenex.jasperserver.search.service.impl.RepositorySearchCriteriaImpl;
import com.brirenex.jasperserver.search.service.impl.RepositorySearchServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProRepositorySearchServiceImpl extends RepositorySearchServiceImpl {

    @Override
    public Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData() {
        // This one criteria object is shared and mutated by all three callbacks, so every count
        // runs with whatever resource types were set last.
        final RepositorySearchCriteria repositorySearchCriteria = new RepositorySearchCriteriaImpl.Builder()
                .setFolderUri("/")
                .setSearchText(null)
                .setStartIndex(0)
                .setMaxCount(0)
                .setSearchMode(SearchMode.SEARCH)
                .setSortBy("name")
                .getCriteria();

        // These three values are resolved once here, when the map is built, and then reused on
        // every callback call.
        final RepositorySearchConfiguration configuration = getConfiguration(repositorySearchCriteria.getSearchMode());
        final SearchCriteriaFactory factory = defaultSearchCriteriaFactory.newFactory(Resource.class.getCanonicalName());
        final SearchSorter searchSorter = getSorter();

        // The superclass entries are kept, and the three counts are merged into the same map.
        Map<DiagnosticAttribute, DiagnosticCallback> diagnosticAttributesMap = super.getDiagnosticData();

        diagnosticAttributesMap.putAll(
                new DiagnosticAttributeBuilder()
                        .addDiagnosticAttribute("TotalDomainsCount", new DiagnosticCallback<Integer>(){
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                // The filter list is rebuilt on every call from the shared
                                // criteria and copied into a fresh list, before the resource types
                                // are changed on the next line.
                                List<SearchFilter> allFiltersList = new ArrayList<SearchFilter>(createAllFiltersList(configuration, repositorySearchCriteria));
                                // This overwrites the resource types left by any earlier callback,
                                // so each count depends on this assignment running right before
                                // the count.
                                repositorySearchCriteria.setResourceTypes((List) filterOptionToResourceTypes.get("resourceTypeFilter-domains"));
                                return repositoryService.getResourcesCount(putCriteriaToContext(null, repositorySearchCriteria), factory, allFiltersList, searchSorter, transformerFactory);
                            }
                        })
                        .addDiagnosticAttribute("TotalDashboardsCount", new DiagnosticCallback<Integer>(){
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                // Same steps as the domains count, differing only in the filter
                                // option key used.
                                List<SearchFilter> allFiltersList = new ArrayList<SearchFilter>(createAllFiltersList(configuration, repositorySearchCriteria));
                                repositorySearchCriteria.setResourceTypes((List) filterOptionToResourceTypes.get("resourceTypeFilter-dashboards"));
                                return repositoryService.getResourcesCount(putCriteriaToContext(null, repositorySearchCriteria), factory, allFiltersList, searchSorter, transformerFactory);
                            }
                        })
                        .addDiagnosticAttribute("TotalAdhocViewsCount", new DiagnosticCallback<Integer>(){
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                // Same steps again, here selecting the ad hoc view resource types.
                                List<SearchFilter> allFiltersList = new ArrayList<SearchFilter>(createAllFiltersList(configuration, repositorySearchCriteria));
                                repositorySearchCriteria.setResourceTypes((List) filterOptionToResourceTypes.get("resourceTypeFilter-adhocView"));
                                return repositoryService.getResourcesCount(putCriteriaToContext(null, repositorySearchCriteria), factory, allFiltersList, searchSorter, transformerFactory);
                            }
                        })
                        .build()
        );

        // The counts are not computed yet; each one runs only when its callback's
        // getDiagnosticAttributeValue is invoked.
        return diagnosticAttributesMap;
    }
}
