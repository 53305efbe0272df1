/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.AbstractReportOutput,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import java.util.function.Consumer;

import org.quartz.JobExecutionException;

public abstract class AbstractReportOutput implements Output, ReportExecutionOutput {

    private String fileExtension;
    private String fileType;
    private String outputFormat;

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * Hands on the output this output writes. Only outputs of an already rendered result (no filled report) are
     * written here: this stand-in's executor fills no report for them.
     */
    public void createReportOutput(ReportJobContext reportJobContext, Consumer<ReportOutput> outputConsumer) throws JobExecutionException {
        outputConsumer.accept(getOutput(reportJobContext, null));
    }
}
