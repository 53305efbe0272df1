/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.GenericInputControlLogic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The values of the controls come from their queries (run on the data source) or lists of values; the defaults are
 * the controls' own; request values are typed by the report information, which the engine gives for the container.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.handlers.InputControlHandler;

import org.apache.commons.collections.OrderedMap;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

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
        return cachedEngineService.getReportInputControlsInformation(container, new LinkedHashMap<String, Object>());
    }

    /**
     * The default value (or values) each of the container's controls holds.
     */
    @Override
    protected Map<String, Object> getDefaultValues(T container) throws CascadeResourceNotFoundException {
        Map<String, Object> defaults = new LinkedHashMap<String, Object>();
        for (InputControl control : getAllInputControls(container)) {
            if (control.getDefaultValue() != null) {
                defaults.put(control.getName(), control.getDefaultValue());
            } else if (control.getDefaultValues() != null && !control.getDefaultValues().isEmpty()) {
                defaults.put(control.getName(), control.getDefaultValues());
            }
        }
        return defaults;
    }

    @Override
    protected List<InputControlState> getValuesForInputControls(T container, List<InputControl> controls,
            ResourceReference dataSource, Map<String, Object> executionParameters,
            Map<String, Class<?>> parameterTypes, ReportInputControlsInformation infos)
            throws CascadeResourceNotFoundException {
        List<InputControlState> states = new ArrayList<InputControlState>();
        for (InputControl control : controls) {
            InputControlState state = new InputControlState().setId(control.getName()).setUri(control.getURIString());
            Object value = executionParameters == null ? null : executionParameters.get(control.getName());
            List<InputControlOption> options = new ArrayList<InputControlOption>();
            if (control.getQuery() != null) {
                OrderedMap rows = cachedEngineService.executeQuery(control.getQuery(), control.getQueryValueColumn(),
                        control.getQueryVisibleColumns(), dataSource, executionParameters);
                for (Object key : rows.keySet()) {
                    StringBuilder label = new StringBuilder();
                    for (Object column : (Object[]) rows.get(key)) {
                        label.append(label.length() == 0 ? "" : " | ").append(column);
                    }
                    options.add(new InputControlOption(String.valueOf(key), label.toString(), isSelected(value, key)));
                }
                state.setOptions(options);
            } else if (control.getListOfValues() != null) {
                ListOfValues values = cachedRepositoryService.getResource(ListOfValues.class, control.getListOfValues());
                for (ListOfValuesItem item : values.getValues()) {
                    options.add(new InputControlOption(String.valueOf(item.getValue()), item.getLabel(), isSelected(value, item.getValue())));
                }
                state.setOptions(options);
            } else if (value != null) {
                state.setValue(String.valueOf(value));
            }
            states.add(state);
        }
        return states;
    }

    /**
     * An option is selected when it is the value or one of the values, compared as text.
     */
    private boolean isSelected(Object value, Object option) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (String.valueOf(item).equals(String.valueOf(option))) {
                    return true;
                }
            }
            return false;
        }
        return value != null && String.valueOf(value).equals(String.valueOf(option));
    }

    /**
     * The states of the container's controls (of the selected ones, when given) for the request's values, typed, over
     * the container's defaults.
     */
    public List<InputControlState> getValuesForInputControls(String containerUri, Set<String> selectedControlsIds,
            Map<String, String[]> parameters) throws CascadeResourceNotFoundException {
        T container = getContainer(containerUri);
        List<InputControl> controls = new ArrayList<InputControl>();
        for (InputControl control : getAllInputControls(container)) {
            if (selectedControlsIds == null || selectedControlsIds.contains(control.getName())) {
                controls.add(control);
            }
        }
        ReportInputControlsInformation infos = getReportInputControlsInformation(container);
        Map<String, Class<?>> parameterTypes = new LinkedHashMap<String, Class<?>>();
        for (String name : infos.getControlNames()) {
            parameterTypes.put(name, infos.getInputControlInformation(name).getValueType());
        }
        return getValuesForInputControls(container, controls, getMainDataSource(container),
                getTypedParameters(container, infos, parameters), parameterTypes, infos);
    }

    /**
     * The container's default values, with the request's values over them, each converted to its control's value
     * type (a list of the nested type for a control of several values).
     */
    public Map<String, Object> getTypedParameters(String containerUri, Map<String, String[]> parameters)
            throws CascadeResourceNotFoundException {
        T container = getContainer(containerUri);
        return getTypedParameters(container, getReportInputControlsInformation(container), parameters);
    }

    private Map<String, Object> getTypedParameters(T container, ReportInputControlsInformation infos,
            Map<String, String[]> parameters) throws CascadeResourceNotFoundException {
        Map<String, Object> typed = new LinkedHashMap<String, Object>(getDefaultValues(container));
        ConversionService conversion = DefaultConversionService.getSharedInstance();
        for (Map.Entry<String, String[]> entry : parameters == null ? Collections.<Map.Entry<String, String[]>>emptySet()
                : parameters.entrySet()) {
            ReportInputControlInformation info = infos.getInputControlInformation(entry.getKey());
            if (info == null) {
                continue;
            }
            if (info.getNestedType() != null) {
                List<Object> values = new ArrayList<Object>();
                for (String value : entry.getValue()) {
                    values.add(conversion.convert(value, info.getNestedType()));
                }
                typed.put(entry.getKey(), values);
            } else {
                typed.put(entry.getKey(), entry.getValue().length == 0 ? null
                        : conversion.convert(entry.getValue()[0], info.getValueType()));
            }
        }
        return typed;
    }

    /**
     * Each control's state, as this logic gives it for a control of its own: from its query, run on the given data
     * source, or its list of values, with the parameter values selected.
     */
    @Override
    protected InputControlHandler getHandlerForInputControl(InputControl inputControl) {
        final GenericInputControlLogic<T> controlLogic = new GenericInputControlLogic<T>();
        controlLogic.setCachedRepositoryService(cachedRepositoryService);
        controlLogic.setCachedEngineService(cachedEngineService);
        return (control, dataSource, parameters, parameterTypes, info) -> controlLogic.getValuesForInputControls(
                null, Collections.singletonList(control), dataSource, parameters, parameterTypes, null).get(0);
    }
}
