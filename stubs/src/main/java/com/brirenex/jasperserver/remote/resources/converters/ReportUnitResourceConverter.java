/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ReportUnitResourceConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Report units to their client form and back, by the generic report unit converter.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.resources.ClientReportUnit;

public class ReportUnitResourceConverter extends GenericReportUnitResourceConverter<ReportUnit, ClientReportUnit> {
}
