/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryUtil;

public class RepositoryContextHandle {

    private final RepositoryContext previousContext;
    private final RepositoryContext repositoryContext;

    public RepositoryContextHandle(RepositoryContext previousContext, RepositoryContext repositoryContext) {
        this.previousContext = previousContext;
        this.repositoryContext = repositoryContext;
    }

    public RepositoryContext getRepositoryContext() {
        return repositoryContext;
    }

    public void unset() {
        RepositoryUtil.setThreadRepositoryContext(previousContext);
    }
}
