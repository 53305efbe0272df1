/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

public interface ReportDataSource extends DataSource {

    default String getIdentifier() {
        return getURIString();
    }
}
