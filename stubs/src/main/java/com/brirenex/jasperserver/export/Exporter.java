/*
 * Stand-in for com.brirenex.jasperserver.export.Exporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export;

public interface Exporter {

    void setTask(ExportTaskImpl task);

    void performExport();
}
