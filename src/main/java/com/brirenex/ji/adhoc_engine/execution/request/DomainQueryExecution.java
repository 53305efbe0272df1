/*
 * Request object that carries one query string; its setter returns the same instance so calls can
 * chain.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

public class DomainQueryExecution extends AbstractExecution<DomainQueryExecution> {
    private String query;

    public String getQuery() {
        return query;
    }

    public DomainQueryExecution setQuery(String query) {
        this.query = query;
        return this;
    }
}
