/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportInputControlsInformationImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;

public class ReportInputControlsInformationImpl implements ReportInputControlsInformation {

    private final Map<String, ReportInputControlInformation> infos = new LinkedHashMap<String, ReportInputControlInformation>();

    public void setInputControlInformation(String name, ReportInputControlInformation info) {
        infos.put(name, info);
    }

    public Set<String> getControlNames() {
        return infos.keySet();
    }

    public ReportInputControlInformation getInputControlInformation(String name) {
        return infos.get(name);
    }

    public Map<String, Object> getDefaultValuesMap() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, ReportInputControlInformation> entry : infos.entrySet()) {
            values.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getDefaultValue());
        }
        return values;
    }
}
