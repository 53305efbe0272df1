/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.util.OlapReportCheckUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.util;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public interface OlapReportCheckUtil {

    boolean isOlapReportFrom421OrBelow(String uri);

    boolean isOlapReportFrom421OrBelow(ReportUnit reportUnit);
}
