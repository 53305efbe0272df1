/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportDataSourceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

public class ReportDataSourceImpl extends ResourceImpl implements ReportDataSource {

    protected Class getImplementingItf() {
        return ReportDataSource.class;
    }
}
