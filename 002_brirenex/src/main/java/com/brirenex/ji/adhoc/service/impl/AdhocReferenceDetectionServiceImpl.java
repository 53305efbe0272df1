/*
 * Answers which repository resources depend on a data source by passing the request to the
 * injected repository service, in read-only transactions that join a current transaction when one
 * exists and otherwise run without one.
 */
package com.brirenex.ji.adhoc.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.ji.adhoc.service.AdhocReferenceDetectionService;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the repository resources that depend on a given data source.
 */
@Transactional(propagation=Propagation.SUPPORTS, readOnly=true)
public class AdhocReferenceDetectionServiceImpl extends HibernateDaoImpl implements AdhocReferenceDetectionService {

    /**
     * Both collaborators are set only through the setters below and have no default, so they must
     * be in place before findReportUnitReferences is called.
     */
    private RepositoryService repositoryService;
    private SearchCriteriaFactory searchCriteriaFactory;

    @Override
    public List<ResourceLookup> findReportUnitReferences(ExecutionContext executionContext, String dataSourceUri, int limit) {
        // Always asks for the first page of results, offset 0 and at most limit entries, passing
        // the search criteria factory along unchanged.
        return repositoryService.getDependentResources(executionContext, dataSourceUri, searchCriteriaFactory, 0, limit);
    }
    
    public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
    
    public void setSearchCriteriaFactory(SearchCriteriaFactory searchCriteriaFactory) {
		this.searchCriteriaFactory = searchCriteriaFactory;
	}
}
