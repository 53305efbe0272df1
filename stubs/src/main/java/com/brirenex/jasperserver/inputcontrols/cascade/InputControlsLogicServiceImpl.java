/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The cascade service itself is not written here: this stand-in only carries the member callers reach
 * through a cast to the implementation class.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;

public abstract class InputControlsLogicServiceImpl implements InputControlsLogicService {

    public abstract List<InputControlState> getValuesForInputControlsFromICContainer(InputControlsContainer container,
            Set<String> selectedControlsIds, Map<String, String[]> parameters, boolean freshData)
            throws CascadeResourceNotFoundException;
}
