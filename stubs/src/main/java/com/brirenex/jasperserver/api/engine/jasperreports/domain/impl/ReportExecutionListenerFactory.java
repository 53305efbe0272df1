/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportExecutionListenerFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.domain.impl;

public interface ReportExecutionListenerFactory {

    ReportExecutionListener createListener(ReportUnitRequestBase request);
}
