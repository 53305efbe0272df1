/*
 * Converts a report options resource to and from its export bean. On export, the report reference,
 * the options name and the input values are copied into the bean, with the values turned into
 * parameter value beans by the export configuration's translator. On import, the same steps run in
 * reverse, and the values are rebuilt into a map by the import configuration's translator. On
 * import, the report reference must be set on the resource before the input values are converted,
 * because the conversion reads that reference's URI.
 */
package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.common.ReportParameterValueBean;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.Map;

public class ReportOptionsBean extends ResourceBean {
    private ResourceReferenceBean report;
    private ReportParameterValueBean[] inputValues;
    private String optionsName;

    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        ReportOptions options = (ReportOptions) res;
        // The reference goes through the export handler rather than being copied directly, so the
        // handler decides how the referenced report is represented in the bean.
        setReport(exportHandler.handleReference(options.getReport()));
        setOptionsName(options.getOptionsName());
        copyInputValuesFrom(options, exportHandler);
    }

    protected void copyInputValuesFrom(ReportOptions options, ResourceExportHandler exportHandler) {
        Map<String, Object> values = options.getInputValues();
        // The values are translated against the URI of the report that the options point to, so
        // the translator can match each value to that report's parameters.
        ReportParameterValueBean[] vals = exportHandler.getConfiguration().getReportParametersTranslator().getBeanParameterValues(options.getReport().getReferenceURI(), values);
        setInputValues(vals);
    }

    protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
        ReportOptions options = (ReportOptions) res;
        // This must run before copyInputValuesTo, which reads the reference just set on the
        // resource to choose the URI for translation.
        options.setReport(importHandler.handleReference(getReport()));
        options.setOptionsName(getOptionsName());
        copyInputValuesTo(options, importHandler);
    }

    protected void copyInputValuesTo(ReportOptions options, ResourceImportHandler importHandler) {
        // Fall back to the exported reference URI when the imported reference has none
        String refUri = options.getReport() != null && options.getReport().getReferenceURI() != null?options.getReport().getReferenceURI(): this.report.getExternalURI();
        // The translator turns the exported value beans back into a name-to-value map, using the
        // import execution context.
        Map<String, Object> values = importHandler.getConfiguration().getReportParametersTranslator().getParameterValues(refUri,
                this.getInputValues(), importHandler.getExecutionContext());
        options.setInputValues(values);
    }

    public ResourceReferenceBean getReport() {
        return report;
    }

    public void setReport(ResourceReferenceBean report) {
        this.report = report;
    }

    public ReportParameterValueBean[] getInputValues() {
        return inputValues;
    }

    public void setInputValues(ReportParameterValueBean[] inputValues) {
        this.inputValues = inputValues;
    }

    public String getOptionsName() {
        return optionsName;
    }

    public void setOptionsName(String optionsName) {
        this.optionsName = optionsName;
    }
}
