/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

public class RepositoryContext {

    private RepositoryService repository;
    private ExecutionContext executionContext;
    private String contextURI;
    private ReportDataSource dataSource;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public String getContextURI() {
        return contextURI;
    }

    public void setContextURI(String contextURI) {
        this.contextURI = contextURI;
    }

    public ReportDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ReportDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
