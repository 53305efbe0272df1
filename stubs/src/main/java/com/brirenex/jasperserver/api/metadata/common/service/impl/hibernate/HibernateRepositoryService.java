/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.HibernateRepositoryService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFolder;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.util.List;

public interface HibernateRepositoryService extends RepositoryService {

    List<RepoFolder> findRepoFolders(ExecutionContext context, FilterCriteria criteria);

    List<RepoResource> findRepoResources(ExecutionContext context, FilterCriteria criteria);

    RepoResource findByURI(Class persistentClass, String uri, boolean required);

    void saveOrUpdateAll(ExecutionContext context, List<RepoResource> resources, List<RepoFolder> folders);

    void deleteAll(ExecutionContext context, List<RepoResource> resources, List<RepoFolder> folders);
}
