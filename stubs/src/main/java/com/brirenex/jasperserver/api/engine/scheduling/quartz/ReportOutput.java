/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportOutput,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import com.brirenex.jasperserver.api.metadata.common.domain.DataContainer;

public class ReportOutput {

    private final DataContainer data;
    private final String fileType;
    private final String filename;

    public ReportOutput(DataContainer data, String fileType, String filename) {
        this.data = data;
        this.fileType = fileType;
        this.filename = filename;
    }

    public DataContainer getData() {
        return data;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFilename() {
        return filename;
    }
}
