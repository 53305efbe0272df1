/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryUtil;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

public class RepositoryContextManager {

    private RepositoryService repository;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public RepositoryContextHandle setRepositoryContext(ExecutionContext context, String contextURI, ResourceContainer container) {
        RepositoryContext repositoryContext = new RepositoryContext();
        repositoryContext.setRepository(repository);
        repositoryContext.setExecutionContext(context);
        repositoryContext.setContextURI(contextURI);
        RepositoryContext previous = RepositoryUtil.getThreadRepositoryContext();
        RepositoryUtil.setThreadRepositoryContext(repositoryContext);
        return new RepositoryContextHandle(previous, repositoryContext);
    }
}
