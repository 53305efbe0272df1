/*
 * Adds audit recording around the inherited import and export service. startImport and startExport
 * each open an audit event, record every task parameter on it, run the importer or exporter, note
 * any failure on the event, and in every case close the event and flush the logging context. Both
 * auditContext and loggingContextProvider must be set through their setters before either method
 * runs, or the first use throws a NullPointerException.
 */
package com.brirenex.ji.logging.audit.export.service;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.export.ExportTaskImpl;
import com.brirenex.jasperserver.export.Exporter;
import com.brirenex.jasperserver.export.ImportTaskImpl;
import com.brirenex.jasperserver.export.Importer;
import com.brirenex.jasperserver.export.Parameters;
import com.brirenex.jasperserver.export.service.ExportFailedException;
import com.brirenex.jasperserver.export.service.ImportFailedException;
import com.brirenex.jasperserver.export.service.impl.ImportExportServiceImpl;

import java.util.Iterator;

public abstract class AuditCapableImportExportServiceImpl extends
		ImportExportServiceImpl {
	private AuditContext auditContext;
	private LoggingContextProvider loggingContextProvider;
	
	protected void startImport(Importer importer, ImportTaskImpl task) throws ImportFailedException{
		log.info("About to start import process");
		// The event and its parameters are recorded before the try block, so they are captured
		// even when the import itself fails; a failure in these two steps, though, skips the
		// finally block.
		AuditEvent importAuditEvent = auditContext.createAuditEvent("import");
		addParametersToAuditEvent(task.getParameters(), importAuditEvent);
		try {
			importer.setTask(task);
			importer.performImport();
			log.info("Import process completed successfully");
		} catch (Exception e) {
			auditContext.addPropertyToAuditEvent("exception", e, importAuditEvent);
			// The failure is stored on the event as the exception object, while the thrown
			// ImportFailedException carries only its message text.
			throw new ImportFailedException(e.getMessage());
		} finally {
			// Runs on success and failure alike, closing the event before the logging context is
			// flushed.
			auditContext.closeAuditEvent(importAuditEvent);
			loggingContextProvider.flushContext();
		}
	}
	
	protected void startExport(Exporter exporter, ExportTaskImpl task) throws ExportFailedException{
		log.info("About to start export process");
		// Same sequence as startImport, with the event named export and failures rethrown as
		// ExportFailedException.
		AuditEvent exportAuditEvent = auditContext.createAuditEvent("export");
		addParametersToAuditEvent(task.getParameters(), exportAuditEvent);
		try {
			exporter.setTask(task);
			exporter.performExport();
			log.info("Export process completed successfully");
		} catch (Exception e) {
			auditContext.addPropertyToAuditEvent("exception", e, exportAuditEvent);
			throw new ExportFailedException(e.getMessage());
		} finally {
			auditContext.closeAuditEvent(exportAuditEvent);
			loggingContextProvider.flushContext();
		}
	}


	/**
	 * Adds one property per parameter value under the parameter's name: a parameter with values
	 * {a, b} yields two properties, a null value array yields one property with a null value, and
	 * an empty array yields none.
	 */
	private void addParametersToAuditEvent(Parameters parameters, AuditEvent auditEvent) {
		Iterator<String> paramNames = parameters.getParameterNames();
		while (paramNames.hasNext()) {
			String paramName = paramNames.next();
			String[] paramValues = parameters.getParameterValues(paramName);
			
			if (paramValues != null) {
				for (String paramValue : paramValues) {
					auditContext.addPropertyToAuditEvent(paramName, paramValue, auditEvent);
				}					
			} else {	
				auditContext.addPropertyToAuditEvent(paramName, null, auditEvent);
			}
		}
	}
	
    public AuditContext getAuditContext() {
        return auditContext;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

	public LoggingContextProvider getLoggingContextProvider() {
		return loggingContextProvider;
	}

	public void setLoggingContextProvider(LoggingContextProvider securityContextProvider) {
		this.loggingContextProvider = securityContextProvider;
	}
	
}
