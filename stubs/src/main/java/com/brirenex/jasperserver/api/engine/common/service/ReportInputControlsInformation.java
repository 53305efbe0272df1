/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service;

import java.util.Map;
import java.util.Set;

public interface ReportInputControlsInformation {

    Set<String> getControlNames();

    ReportInputControlInformation getInputControlInformation(String name);

    Map<String, Object> getDefaultValuesMap();
}
