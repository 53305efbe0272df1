/*
 * Stand-in for the host server's Hibernate template over the repository tables (com.brirenex.jasperserver),
 * which the search filters query through: criteria queries run over the resources the repository service keeps.
 */
package com.brirenex.jasperserver.api.search.impl;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.search.SearchCriteria;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class RepositorySearchTemplate extends HibernateTemplate {

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /** No session factory: the queries go to the repository service. */
    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public List findByCriteria(DetachedCriteria criteria) {
        if (!(criteria instanceof SearchCriteria)) {
            throw new InvalidDataAccessResourceUsageException("only search criteria can be run: " + criteria);
        }
        return RepositoryCriteriaSearch.list(repositoryService, (SearchCriteria) criteria);
    }
}
