/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.dto.reports.inputcontrols.ReportInputControl;

public interface InputControlsLogicService extends com.brirenex.jasperserver.war.cascade.InputControlsLogicService {

    List<InputControlState> getValuesForInputControls(String containerUri, Set<String> selectedControlsIds,
            Map<String, String[]> parameters, boolean freshData)
            throws CascadeResourceNotFoundException;

    Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters)
            throws CascadeResourceNotFoundException, InputControlsValidationException;

    Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters, boolean freshData)
            throws CascadeResourceNotFoundException, InputControlsValidationException;

    Map<String, String[]> formatTypedParameters(String containerUri, Map<String, Object> typedParameters)
            throws CascadeResourceNotFoundException, InputControlsValidationException;

    List<ReportInputControl> getInputControlsWithValues(String containerUri, Set<String> selectedControlsIds,
            Map<String, String[]> parameters) throws CascadeResourceNotFoundException;
}
