/*
 * Audits each import and export by creating an audit event before delegating to the inherited
 * service, recording every task parameter on it, adding any exception raised, and then closing the
 * event and flushing the logging context. Both task methods share the two injected collaborators,
 * which must be set through their setters before either method runs, since both are dereferenced
 * without a null check.
 */
package com.brirenex.ji.logging.audit.export.service;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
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

/**
 * Wraps each import and export in a single audit event that records the task parameters and any
 * failure.
 */
public abstract class AuditCapableImportExportServiceImpl extends ImportExportServiceImpl {
    /**
     * Shared by both task methods and the parameter helper; every property goes through it onto
     * the event created for the current task.
     */
    private AuditContext auditContext;
    /**
     * Flushed once per task, right after that task's audit event is closed.
     */
    private LoggingContextProvider loggingContextProvider;

    @Override
    protected void startImport(Importer importer, ImportTaskImpl task) throws ImportFailedException {
        log.info("About to start import process");
        AuditEvent auditEvent = auditContext.createAuditEvent(AuditEventType.IMPORT.toString());
        // Parameters are recorded before the task runs so they are kept even when it fails.
        addParametersToAuditEvent(task.getParameters(), auditEvent);
        try {
            super.startImport(importer, task);
        } catch (ImportFailedException e) {
            // Rethrown unchanged after being recorded.
            auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
            throw e;
        } catch (RuntimeException e) {
            auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
            throw e;
        } finally {
            // Runs on success and on each failure path, so every event created above is closed
            // once, and the close always comes before the flush.
            auditContext.closeAuditEvent(auditEvent);
            loggingContextProvider.flushContext();
        }
    }

    @Override
    protected void startExport(Exporter exporter, ExportTaskImpl task) throws ExportFailedException {
        log.info("About to start export process");
        AuditEvent auditEvent = auditContext.createAuditEvent(AuditEventType.EXPORT.toString());
        addParametersToAuditEvent(task.getParameters(), auditEvent);
        try {
            super.startExport(exporter, task);
        } catch (Exception e) {
            auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
            throw new ExportFailedException(e.getMessage());
        } finally {
            auditContext.closeAuditEvent(auditEvent);
            loggingContextProvider.flushContext();
        }
    }

    /**
     * Adds one property per value, so a name with several values appears several times. A name
     * whose values array is null is recorded once with a null value.
     */
    private void addParametersToAuditEvent(Parameters parameters, AuditEvent auditEvent) {
        for (Iterator<String> iterator = parameters.getParameterNames(); iterator.hasNext(); ) {
            String paramName = iterator.next();
            String[] paramValues = parameters.getParameterValues(paramName);
            // An empty array adds nothing, so that name does not appear on the event at all.
            if (paramValues != null) {
                for (String value : paramValues) {
                    auditContext.addPropertyToAuditEvent(paramName, value, auditEvent);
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

    /**
     * Needed before any task method runs, because each finally block calls it.
     */
    public void setLoggingContextProvider(LoggingContextProvider loggingContextProvider) {
        this.loggingContextProvider = loggingContextProvider;
    }
}
