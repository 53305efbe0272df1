/*
 * One type that is both a report unit and a report data source, with constants naming two XML
 * resource files.
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public interface DataDefinerUnit extends ReportUnit, ReportDataSource {
    public static final String DATA_STRATEGY_CONTROL = "dataStrategyControl.xml";
    public static final String DOMAIN_QUERY = "domainQuery.xml";
}
