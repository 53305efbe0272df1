/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.QueryImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

public class QueryImpl extends ResourceImpl implements Query {

    private String language;
    private String sql;
    private ResourceReference dataSource;

    protected Class getImplementingItf() {
        return Query.class;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public ResourceReference getDataSource() {
        return dataSource;
    }

    public void setDataSource(ResourceReference dataSource) {
        this.dataSource = dataSource;
    }

    public void setDataSource(ReportDataSource dataSource) {
        this.dataSource = dataSource == null ? null : new ResourceReference(dataSource);
    }

    public void setDataSourceReference(String referenceURI) {
        this.dataSource = referenceURI == null ? null : new ResourceReference(referenceURI);
    }
}
