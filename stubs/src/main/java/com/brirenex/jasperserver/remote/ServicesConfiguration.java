/*
 * Stand-in for com.brirenex.jasperserver.remote.ServicesConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;

import java.util.Map;

public class ServicesConfiguration {

    private Map<String, Exporter> exporters;

    public Exporter getExporter(String outputFormat) {
        return exporters == null ? null : exporters.get(outputFormat);
    }

    public Map<String, Exporter> getExporters() {
        return exporters;
    }

    public void setExporters(Map<String, Exporter> exporters) {
        this.exporters = exporters;
    }

    public interface Exporter {
        PaginationParameters getPaginationParameters(Map<String, Object> reportParameters);
    }
}
