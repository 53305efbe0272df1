/*
 * Stand-in for com.brirenex.jasperserver.export.service.impl.ImportExportServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.service.impl;

import com.brirenex.jasperserver.export.ExportTaskImpl;
import com.brirenex.jasperserver.export.Exporter;
import com.brirenex.jasperserver.export.ImportTaskImpl;
import com.brirenex.jasperserver.export.Importer;
import com.brirenex.jasperserver.export.service.ExportFailedException;
import com.brirenex.jasperserver.export.service.ImportExportService;
import com.brirenex.jasperserver.export.service.ImportFailedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportExportServiceImpl implements ImportExportService {

    protected static final Log log = LogFactory.getLog(ImportExportServiceImpl.class);

    protected void startImport(Importer importer, ImportTaskImpl task) throws ImportFailedException {
        importer.setTask(task);
        importer.performImport();
    }

    protected void startExport(Exporter exporter, ExportTaskImpl task) throws ExportFailedException {
        exporter.setTask(task);
        exporter.performExport();
    }
}
