/*
 * Saves the report being viewed, either in place or as a new resource. performAction reads the
 * report unit from the report context and calls the save service. A non-empty folderUri selects
 * save-as, with the label, description and overwrite flag taken from the setters or from defaults.
 */
package com.brirenex.ji.remote.report;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.spring.StaticApplicationContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.jive.pro.ReportSaveService;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.web.actions.AbstractAction;
import net.sf.jasperreports.web.actions.ActionException;

public class SaveReportAction extends AbstractAction {

    @Resource
    private ReportSaveService reportSaveService;

    private String folderUri;
    private String label;
    private String description;
    private Boolean overwrite;

    /**
     * The report library creates the action from the viewer's request; its @Resource fields come from the
     * program's context.
     */
    public SaveReportAction() {
        // Without this call, reportSaveService would still be null when performAction runs.
        StaticApplicationContext.getApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
    }

    @Override
    public void performAction() throws ActionException {
        ExecutionContext runtimeExecutionContext = ExecutionContextImpl.getRuntimeExecutionContext();
        ReportContext reportContext = getReportContext();
        // The unit is taken from the context parameter _reportUnit, and a value of another type
        // fails the cast.
        ReportUnit reportUnit = (ReportUnit) reportContext.getParameterValue("_reportUnit");

        // A null or empty folder means saving over the current report, and label, description and
        // overwrite are then ignored.
        if (folderUri == null || folderUri.isEmpty()) {
            reportSaveService.saveReport(runtimeExecutionContext, reportContext, reportUnit);
        } else {
            String labelStub;
            // A null or empty label falls back to the unit's own, so a save-as with only folderUri
            // set copies the label; description below follows the same rule.
            if (label == null || label.isEmpty()) {
                labelStub = reportUnit.getLabel();
            } else {
                labelStub = label;
            }

            String descriptionStub;
            if (description == null || description.isEmpty()) {
                descriptionStub = reportUnit.getDescription();
            } else {
                descriptionStub = description;
            }

            boolean isOverwrite;
            // An unset overwrite flag is passed as false.
            if (overwrite != null) {
                isOverwrite = overwrite;
            } else {
                isOverwrite = false;
            }

            reportSaveService.saveReportAs(runtimeExecutionContext, reportContext, reportUnit, folderUri, labelStub, descriptionStub, isOverwrite);
        }
    }

    public String getFolderUri() {
        return folderUri;
    }

    public void setFolderUri(String folderUri) {
        this.folderUri = folderUri;
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Lists only the four request values, not the report unit.
     */
    @Override
    public String toString() {
        return "SaveReportAction{" +
                "folderUri='" + folderUri + '\'' +
                ", label='" + label + '\'' +
                ", description='" + description + '\'' +
                ", overwrite=" + overwrite +
                '}';
    }
}
