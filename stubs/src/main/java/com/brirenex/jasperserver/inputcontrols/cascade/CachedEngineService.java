/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.CachedEngineService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * (Reached through the protected cachedEngineService field of GenericInputControlLogic.)
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import org.apache.commons.collections.OrderedMap;

public interface CachedEngineService {

    List<InputControl> getInputControls(InputControlsContainer container) throws CascadeResourceNotFoundException;

    OrderedMap executeQuery(ResourceReference queryReference, String keyColumn, String[] resultColumns,
            ResourceReference defaultDataSource, Map<String, Object> parameterValues) throws CascadeResourceNotFoundException;

    ReportInputControlsInformation getReportInputControlsInformation(InputControlsContainer container, Map<String, Object> initialParameters)
            throws CascadeResourceNotFoundException;
}
