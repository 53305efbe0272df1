/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.util.ReportParametersUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;

public class ReportParametersUtils {

    /**
     * The values the controls hold, by control id: the selected options of a list control, else its
     * single value (no value gives an empty array).
     */
    public static Map<String, String[]> getValueMapFromInputControlStates(List<InputControlState> states) {
        Map<String, String[]> values = new LinkedHashMap<String, String[]>();
        if (states == null) {
            return values;
        }
        for (InputControlState state : states) {
            List<String> stateValues = new ArrayList<String>();
            if (state.getOptions() != null) {
                for (InputControlOption option : state.getOptions()) {
                    if (Boolean.TRUE.equals(option.isSelected())) {
                        stateValues.add(option.getValue());
                    }
                }
            } else if (state.getValue() != null) {
                stateValues.add(state.getValue());
            }
            values.put(state.getId(), stateValues.toArray(new String[stateValues.size()]));
        }
        return values;
    }
}
