/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.Query,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

public interface Query extends Resource {

    String getLanguage();

    void setLanguage(String language);

    String getSql();

    void setSql(String sql);

    ResourceReference getDataSource();

    void setDataSource(ResourceReference dataSource);

    void setDataSource(ReportDataSource dataSource);

    void setDataSourceReference(String referenceURI);
}
