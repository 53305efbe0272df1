/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Parameters of one dashboard export: what to export (URI or ready markup and styles), to which format and size,
 * with which parameters and runtime state of the components.
 */
@XmlRootElement(name = "dashboardExportExecution")
public class DashboardExportExecution {
    public enum ExportFormat {
        png("image/png"),
        pdf("application/pdf");

        private final String mimeFormat;

        ExportFormat(String mimeFormat) {
            this.mimeFormat = mimeFormat;
        }

        public String getMimeFormat() {
            return mimeFormat;
        }
    }

    private String id;
    private String uri;
    private ExportFormat format;
    private int width;
    private int height;
    private int referenceWidth;
    private int referenceHeight;
    private String outputLocale;
    private String outputTimeZone;
    private DashboardParameters parameters;
    private String markup;
    private List<Object> jrStyle;
    private List<RuntimeComponent> runtimeComponents;
    private String dashboardExecutionID;

    public String getId() {
        return id;
    }

    public DashboardExportExecution setId(String id) {
        this.id = id;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public DashboardExportExecution setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public ExportFormat getFormat() {
        return format;
    }

    public DashboardExportExecution setFormat(ExportFormat format) {
        this.format = format;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public DashboardExportExecution setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public DashboardExportExecution setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getReferenceWidth() {
        return referenceWidth;
    }

    public DashboardExportExecution setReferenceWidth(int referenceWidth) {
        this.referenceWidth = referenceWidth;
        return this;
    }

    public int getReferenceHeight() {
        return referenceHeight;
    }

    public DashboardExportExecution setReferenceHeight(int referenceHeight) {
        this.referenceHeight = referenceHeight;
        return this;
    }

    public String getOutputLocale() {
        return outputLocale;
    }

    public DashboardExportExecution setOutputLocale(String outputLocale) {
        this.outputLocale = outputLocale;
        return this;
    }

    public String getOutputTimeZone() {
        return outputTimeZone;
    }

    public DashboardExportExecution setOutputTimeZone(String outputTimeZone) {
        this.outputTimeZone = outputTimeZone;
        return this;
    }

    public DashboardParameters getParameters() {
        return parameters;
    }

    public DashboardExportExecution setParameters(DashboardParameters parameters) {
        this.parameters = parameters;
        return this;
    }

    public String getMarkup() {
        return markup;
    }

    public DashboardExportExecution setMarkup(String markup) {
        this.markup = markup;
        return this;
    }

    public List<Object> getJrStyle() {
        return jrStyle;
    }

    public DashboardExportExecution setJrStyle(List<Object> jrStyle) {
        this.jrStyle = jrStyle;
        return this;
    }

    public List<RuntimeComponent> getRuntimeComponents() {
        return runtimeComponents;
    }

    public DashboardExportExecution setRuntimeComponents(List<RuntimeComponent> runtimeComponents) {
        this.runtimeComponents = runtimeComponents;
        return this;
    }

    public String getDashboardExecutionID() {
        return dashboardExecutionID;
    }

    public DashboardExportExecution setDashboardExecutionID(String dashboardExecutionID) {
        this.dashboardExecutionID = dashboardExecutionID;
        return this;
    }
}
