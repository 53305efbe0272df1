/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import java.util.Set;

public interface VirtualReportDataSource extends ReportDataSource {

    void setSchemas(Set<String> schemas);
}
