/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.RepositoryService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.api.search.TransformerFactory;

import java.util.List;

public interface RepositoryService {

    Resource getResource(ExecutionContext context, String uri);

    Resource getResource(ExecutionContext context, String uri, Class resourceType);

    Folder getFolder(ExecutionContext context, String uri);

    boolean folderExists(ExecutionContext context, String uri);

    List getAllSubfolders(ExecutionContext context, String folderURI);

    FileResourceData getResourceData(ExecutionContext context, String uri);

    FileResourceData getContentResourceData(ExecutionContext context, String uri);

    Resource newResource(ExecutionContext context, Class resourceType);

    void saveResource(ExecutionContext context, Resource resource);

    void saveFolder(ExecutionContext context, Folder folder);

    void deleteResource(ExecutionContext context, String uri);

    Resource makeResourceCopy(ExecutionContext context, String uri, int version, Class resourceType, String copyURI);

    boolean resourceExists(ExecutionContext context, String uri);

    boolean resourceExists(ExecutionContext context, String uri, Class resourceType);

    boolean resourceExists(ExecutionContext context, FilterCriteria criteria);

    List loadResourcesList(FilterCriteria criteria);

    List loadResourcesList(ExecutionContext context, FilterCriteria criteria);

    List loadResourcesList(ExecutionContext context, FilterCriteria[] criteria);

    ResourceLookup[] findResource(ExecutionContext context, FilterCriteria criteria);

    List getResources(ExecutionContext context, boolean hqlQuery, String query);

    List<ResourceLookup> getResources(ExecutionContext context, SearchCriteriaFactory searchCriteriaFactory, List<SearchFilter> filters,
                                      SearchSorter sorter, TransformerFactory transformerFactory, int firstResult, int maxResults);

    int getResourcesCount(ExecutionContext context, SearchCriteriaFactory searchCriteriaFactory, List<SearchFilter> filters,
                          SearchSorter sorter, TransformerFactory transformerFactory);

    List<ResourceLookup> getDependentResources(ExecutionContext context, String uri, SearchCriteriaFactory searchCriteriaFactory,
                                               int firstResult, int maxResults);

    String getChildrenFolderName(String resourceName);

    void moveResource(ExecutionContext context, String resourceURI, String destinationFolderURI);
}
