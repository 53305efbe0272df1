/*
 * Resolves report data source services by URI, closes its data source services, builds data sets
 * from query strings, and creates a new resolver context.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

public interface DataSourceResolver {
    ReportDataSourceService getDataSourceService(String uri);
    void closeDataSourceServices();
    AbstractSemanticLayerDataSet createDataSet(String query);
    DataSourceResolver newContext();
}
