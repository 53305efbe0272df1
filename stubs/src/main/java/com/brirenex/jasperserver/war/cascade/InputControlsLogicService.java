/*
 * Stand-in for com.brirenex.jasperserver.war.cascade.InputControlsLogicService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Older package name of the service; inputcontrols.cascade.InputControlsLogicService extends it, so one bean
 * serves fields of either type.
 */
package com.brirenex.jasperserver.war.cascade;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;

public interface InputControlsLogicService {

    List<InputControlState> getValuesForInputControls(String containerUri, Set<String> selectedControlsIds,
            Map<String, String[]> parameters, boolean freshData)
            throws CascadeResourceNotFoundException, InputControlsValidationException;

    Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters)
            throws CascadeResourceNotFoundException, InputControlsValidationException;

    Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters, boolean freshData)
            throws CascadeResourceNotFoundException, InputControlsValidationException;

    Map<String, String[]> formatTypedParameters(String containerUri, Map<String, Object> typedParameters)
            throws CascadeResourceNotFoundException, InputControlsValidationException;
}
