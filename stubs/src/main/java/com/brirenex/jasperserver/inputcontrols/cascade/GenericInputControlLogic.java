/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.GenericInputControlLogic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The values of the controls come from their queries (run on the data source) or lists of values; the defaults are
 * the controls' own. The report information is not written here.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;

import org.apache.commons.collections.OrderedMap;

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
}
