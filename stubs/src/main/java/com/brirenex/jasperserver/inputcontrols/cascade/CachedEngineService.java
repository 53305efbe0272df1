/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.CachedEngineService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * (Reached through the protected cachedEngineService field of GenericInputControlLogic.)
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.List;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;

public interface CachedEngineService {

    List<InputControl> getInputControls(InputControlsContainer container) throws CascadeResourceNotFoundException;
}
