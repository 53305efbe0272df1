/*
 * Stand-in for com.brirenex.jasperserver.export.service.ImportExportService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.service;

public interface ImportExportService {
}
