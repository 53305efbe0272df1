/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.GenericInputControlLogic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The cascade engine itself (value resolution and report information) is not written here.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;

public class GenericInputControlLogic<T extends InputControlsContainer>
        extends com.brirenex.jasperserver.war.cascade.GenericInputControlLogic<T> {

    @Override
    @SuppressWarnings("unchecked")
    protected T getContainer(String containerUri) throws CascadeResourceNotFoundException {
        return (T) cachedRepositoryService.getResource(InputControlsContainer.class, containerUri);
    }

    @Override
    protected List<InputControl> getAllInputControls(T container) throws CascadeResourceNotFoundException {
        return cachedEngineService.getInputControls(container);
    }

    @Override
    protected ResourceReference getMainDataSource(T container) throws CascadeResourceNotFoundException {
        return container.getDataSource();
    }

    @Override
    protected ReportInputControlsInformation getReportInputControlsInformation(T container) throws CascadeResourceNotFoundException {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }

    @Override
    protected Map<String, Object> getDefaultValues(T container) throws CascadeResourceNotFoundException {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }

    @Override
    protected List<InputControlState> getValuesForInputControls(T container, List<InputControl> controls,
            ResourceReference dataSource, Map<String, Object> executionParameters,
            Map<String, Class<?>> parameterTypes, ReportInputControlsInformation infos)
            throws CascadeResourceNotFoundException {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }
}
