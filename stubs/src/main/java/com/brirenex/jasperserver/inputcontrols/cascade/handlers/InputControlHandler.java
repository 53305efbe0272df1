/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.handlers.InputControlHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Newer package name of the handler; it extends the older war.cascade.handlers one.
 */
package com.brirenex.jasperserver.inputcontrols.cascade.handlers;

import java.util.Map;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;

public interface InputControlHandler extends com.brirenex.jasperserver.war.cascade.handlers.InputControlHandler {

    @Override
    InputControlState getState(InputControl inputControl, ResourceReference dataSource, Map<String, Object> parameters,
            Map<String, Class<?>> parameterTypes, ReportInputControlInformation info) throws CascadeResourceNotFoundException;
}
