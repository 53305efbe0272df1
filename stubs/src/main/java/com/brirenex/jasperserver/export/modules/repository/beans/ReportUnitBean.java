/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;

public class ReportUnitBean extends ResourceBean {

    private ResourceReferenceBean dataSource;
    private ResourceReferenceBean mainReport;
    private ResourceReferenceBean query;
    private ResourceReferenceBean[] inputControls;
    private ResourceReferenceBean[] resources;
    private boolean alwaysPromptControls;
    private byte controlsLayout;
    private String inputControlRenderingView;
    private String reportRenderingView;

    /**
     * The report unit's data source, main report, query, input controls and resources through the export handler,
     * and its settings.
     */
    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        ReportUnit unit = (ReportUnit) res;
        dataSource = exportHandler.handleReference(unit.getDataSource());
        mainReport = exportHandler.handleReference(unit.getMainReport());
        query = exportHandler.handleReference(unit.getQuery());
        inputControls = handleReferences(unit.getInputControls(), exportHandler);
        resources = handleReferences(unit.getResources(), exportHandler);
        alwaysPromptControls = unit.isAlwaysPromptControls();
        controlsLayout = unit.getControlsLayout();
        inputControlRenderingView = unit.getInputControlRenderingView();
        reportRenderingView = unit.getReportRenderingView();
    }

    protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
        ReportUnit unit = (ReportUnit) res;
        unit.setDataSource(importHandler.handleReference(dataSource));
        unit.setMainReport(importHandler.handleReference(mainReport));
        unit.setQuery(importHandler.handleReference(query));
        unit.setInputControls(handleReferences(unit, inputControls, importHandler));
        unit.setResources(handleReferences(unit, resources, importHandler));
        unit.setAlwaysPromptControls(alwaysPromptControls);
        unit.setControlsLayout(controlsLayout);
        unit.setInputControlRenderingView(inputControlRenderingView);
        unit.setReportRenderingView(reportRenderingView);
    }
}
