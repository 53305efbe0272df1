/*
 * Stand-in for com.brirenex.jasperserver.remote.services.ReportExecutor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.export.ExporterInputItem;

public interface ReportExecutor {

    boolean isRunnableResource(Resource resource);

    PaginationParameters getExportPaginationParameters(String reportUnitUri, Map<String, Object> reportParameters, String outputFormat);

    void exportReport(String reportUnitUri, List<ExporterInputItem> inputItems, String outputFormat, OutputStream output,
            Map<?, ?> exportParameters);
}
