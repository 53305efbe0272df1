/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.InputControlsInfoRoutingExtractor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import net.sf.jasperreports.engine.JasperReport;

public class InputControlsInfoRoutingExtractor implements InputControlsInfoExtractor {

    private final Map<String, InputControlsInfoExtractor> executors = new LinkedHashMap<String, InputControlsInfoExtractor>();

    public void addExecutor(String resourceType, InputControlsInfoExtractor extractor) {
        executors.put(resourceType, extractor);
    }

    public ReportInputControlsInformation extractInputControlsInfo(ExecutionContext context, Resource resource, Map initialParameters) {
        return getExecutor(resource).extractInputControlsInfo(context, resource, initialParameters);
    }

    public JasperReport getJasperReport(ExecutionContext context, Resource resource) {
        return getExecutor(resource).getJasperReport(context, resource);
    }

    protected InputControlsInfoExtractor getExecutor(Resource resource) {
        for (Map.Entry<String, InputControlsInfoExtractor> entry : executors.entrySet()) {
            try {
                if (Class.forName(entry.getKey()).isInstance(resource)) {
                    return entry.getValue();
                }
            } catch (ClassNotFoundException e) {
                // a type that is not on the classpath matches nothing
            }
        }
        throw new IllegalArgumentException("No input controls extractor for " + resource);
    }
}
