/*
 * Stand-in for the host server's input controls logic bean (com.brirenex.jasperserver), the bean the parts name
 * inputControlsLogicService: reads a report's input controls from the repository and gives the request's values
 * for them, and the states of its controls with those values. Only the members that the parts call; the cascades
 * of values (queries, lists of values) are not written here. A container that is no resource (a URI matching a
 * pattern of controlLogics, such as an open dashboard's) is handed to that control logic, and so is a container of a
 * class registered with addContainerLogic (a view, report options), which evaluates its cascades.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.dto.reports.inputcontrols.ReportInputControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepositoryInputControlsLogicService implements InputControlsLogicService {

    private RepositoryService repositoryService;
    private ReportLoadingService reportLoadingService;
    private Map<String, GenericInputControlLogic<?>> controlLogics = new LinkedHashMap<String, GenericInputControlLogic<?>>();
    private final Map<Class<?>, GenericInputControlLogic<?>> containerLogics = new LinkedHashMap<Class<?>, GenericInputControlLogic<?>>();

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setReportLoadingService(ReportLoadingService reportLoadingService) {
        this.reportLoadingService = reportLoadingService;
    }

    /**
     * The control logics of containers that are no resources, keyed by the pattern of their URIs.
     */
    public void setControlLogics(Map<String, GenericInputControlLogic<?>> controlLogics) {
        this.controlLogics = controlLogics;
    }

    /**
     * The control logic of the containers of the class (its subclasses and implementations included).
     */
    public void addContainerLogic(Class<?> containerClass, GenericInputControlLogic<?> controlLogic) {
        containerLogics.put(containerClass, controlLogic);
    }

    private GenericInputControlLogic<?> getControlLogic(String containerUri) {
        for (Map.Entry<String, GenericInputControlLogic<?>> entry : controlLogics.entrySet()) {
            if (containerUri.matches(entry.getKey())) {
                return entry.getValue();
            }
        }
        Resource container = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), containerUri);
        for (Map.Entry<Class<?>, GenericInputControlLogic<?>> entry : containerLogics.entrySet()) {
            if (entry.getKey().isInstance(container)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The values given for the container's input controls: one value as it is, several as a list. Values for
     * names that are no input control of the container are dropped.
     */
    @Override
    public Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters)
            throws CascadeResourceNotFoundException {
        if (getControlLogic(containerUri) != null) {
            return getControlLogic(containerUri).getTypedParameters(containerUri, parameters);
        }
        Resource container = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), containerUri);
        if (!(container instanceof InputControlsContainer)) {
            throw new CascadeResourceNotFoundException(containerUri, InputControlsContainer.class.getName());
        }
        Map<String, Object> typed = new LinkedHashMap<String, Object>();
        for (InputControl control : reportLoadingService.getInputControls(
                ExecutionContextImpl.getRuntimeExecutionContext(), (InputControlsContainer) container)) {
            String[] values = parameters == null ? null : parameters.get(control.getName());
            if (values != null) {
                typed.put(control.getName(), values.length == 1 ? values[0] : Arrays.asList(values));
            }
        }
        return typed;
    }

    @Override
    public Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters, boolean freshData)
            throws CascadeResourceNotFoundException {
        return getTypedParameters(containerUri, parameters);
    }

    /**
     * The state of each of the container's input controls (of the selected ones, when given): the values the request
     * gives for it as selected options, none when it gives none.
     */
    @Override
    public List<InputControlState> getValuesForInputControls(String containerUri, Set<String> selectedControlsIds,
            Map<String, String[]> parameters, boolean freshData) throws CascadeResourceNotFoundException {
        if (getControlLogic(containerUri) != null) {
            return getControlLogic(containerUri).getValuesForInputControls(containerUri, selectedControlsIds, parameters);
        }
        Resource container = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), containerUri);
        List<InputControlState> states = new ArrayList<InputControlState>();
        if (!(container instanceof InputControlsContainer)) {
            return states;
        }
        for (InputControl control : reportLoadingService.getInputControls(
                ExecutionContextImpl.getRuntimeExecutionContext(), (InputControlsContainer) container)) {
            if (selectedControlsIds != null && !selectedControlsIds.contains(control.getName())) {
                continue;
            }
            InputControlState state = new InputControlState().setId(control.getName()).setUri(control.getURIString());
            String[] values = parameters == null ? null : parameters.get(control.getName());
            if (values != null) {
                List<InputControlOption> options = new ArrayList<InputControlOption>();
                for (String value : values) {
                    options.add(new InputControlOption(value, value, true));
                }
                state.setOptions(options);
            }
            states.add(state);
        }
        return states;
    }

    /**
     * The typed values back as request values: a list gives one string per item, any other value one string.
     */
    @Override
    public Map<String, String[]> formatTypedParameters(String containerUri, Map<String, Object> typedParameters) {
        Map<String, String[]> raw = new LinkedHashMap<String, String[]>();
        if (typedParameters != null) {
            for (Map.Entry<String, Object> entry : typedParameters.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    List<String> items = new ArrayList<String>();
                    for (Object item : (Collection<?>) value) {
                        items.add(String.valueOf(item));
                    }
                    raw.put(entry.getKey(), items.toArray(new String[items.size()]));
                } else {
                    raw.put(entry.getKey(), new String[]{String.valueOf(value)});
                }
            }
        }
        return raw;
    }

    @Override
    public List<ReportInputControl> getInputControlsWithValues(String containerUri, Set<String> selectedControlsIds,
            Map<String, String[]> parameters) {
        throw new UnsupportedOperationException("InputControlsLogicService.getInputControlsWithValues");
    }
}
