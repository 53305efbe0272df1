/*
 * Stand-in for com.brirenex.jasperserver.war.cascade.GenericInputControlLogic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Older package name of the cascade base logic; inputcontrols.cascade.GenericInputControlLogic extends it.
 * The cascade engine itself (value resolution through handlers and report information) is not written here.
 */
package com.brirenex.jasperserver.war.cascade;

import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.CachedEngineService;
import com.brirenex.jasperserver.inputcontrols.cascade.CachedRepositoryService;
import com.brirenex.jasperserver.war.cascade.handlers.InputControlHandler;

public class GenericInputControlLogic<T extends InputControlsContainer> {

    protected CachedRepositoryService cachedRepositoryService;
    protected CachedEngineService cachedEngineService;

    @SuppressWarnings("unchecked")
    protected T getContainer(String containerUri) throws CascadeResourceNotFoundException {
        return (T) cachedRepositoryService.getResource(InputControlsContainer.class, containerUri);
    }

    protected List<InputControl> getAllInputControls(T container) throws CascadeResourceNotFoundException {
        return cachedEngineService.getInputControls(container);
    }

    protected ResourceReference getMainDataSource(T container) throws CascadeResourceNotFoundException {
        return container.getDataSource();
    }

    /**
     * Like getDefaultValues, getValuesForInputControls and getHandlerForInputControl below, this
     * only throws UnsupportedOperationException in this stub, whereas the host server's class
     * computes the report information, defaults, control states and handlers.
     */
    protected ReportInputControlsInformation getReportInputControlsInformation(T container) throws CascadeResourceNotFoundException {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }

    protected Map<String, Object> getDefaultValues(T container) throws CascadeResourceNotFoundException {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }

    protected List<InputControlState> getValuesForInputControls(T container, List<InputControl> controls,
            ResourceReference dataSource, Map<String, Object> executionParameters,
            Map<String, Class<?>> parameterTypes, ReportInputControlsInformation infos)
            throws CascadeResourceNotFoundException {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }

    protected InputControlHandler getHandlerForInputControl(InputControl inputControl) {
        throw new UnsupportedOperationException("Cascade engine is not part of this stand-in");
    }

    public void setCachedRepositoryService(CachedRepositoryService cachedRepositoryService) {
        this.cachedRepositoryService = cachedRepositoryService;
    }

    public void setCachedEngineService(CachedEngineService cachedEngineService) {
        this.cachedEngineService = cachedEngineService;
    }
}
