/*
 * Stand-in for com.brirenex.jasperserver.export.Importer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export;

public interface Importer {

    void setTask(ImportTaskImpl task);

    void performImport();
}
