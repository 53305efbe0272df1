/*
 * Stand-in for com.brirenex.jasperserver.remote.services.ExportExecutionOptions,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

public class ExportExecutionOptions {

    private String outputFormat;

    public String getOutputFormat() {
        return outputFormat;
    }

    public ExportExecutionOptions setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }
}
