/*
 * Copies access events, live and archived audit events, and report monitoring facts into the audit
 * database through AuditAccessTransferService, in that order and one page at a time. Before each
 * kind is copied, the count already in the audit database is compared with the source count. That
 * comparison decides whether the kind is skipped as complete, resumed from where it stopped, or
 * started from zero. Each process method then calls a transfer method with a growing offset until
 * it returns an empty list, printing progress to the shared console output. init ignores its
 * context, getId returns null, and toProcess always returns true.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.access.domain.AccessEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.export.modules.ExporterModule;
import com.brirenex.jasperserver.export.modules.ExporterModuleContext;
import com.brirenex.jasperserver.export.util.CommandOut;
import com.brirenex.ji.logging.audit.service.AuditAccessTransferService;

import java.util.List;

public class AuditAccessTransferModule implements ExporterModule {
    private AuditAccessTransferService auditAccessTransferService;
    /**
     * Page sizes passed to the matching transfer call; each of the three kinds has its own limit.
     */
    private int maxAuditEventsPerIteration;
    private int maxAccessEventsPerIteration;
    private int maxReportMonitoringFactsPerIteration;

    /**
     * A single console writer shared by every instance, used for all progress messages.
     */
    protected static final CommandOut commandOut = CommandOut.getInstance();

    public void setMaxAuditEventsPerIteration(int maxAuditEventsPerIteration) {
        this.maxAuditEventsPerIteration = maxAuditEventsPerIteration;
    }

    public void setAuditAccessTransferService(AuditAccessTransferService auditAccessTransferService) {
        this.auditAccessTransferService = auditAccessTransferService;
    }

    public void setMaxAccessEventsPerIteration(int maxAccessEventsPerIteration) {
        this.maxAccessEventsPerIteration = maxAccessEventsPerIteration;
    }

    public void setMaxReportMonitoringFactsPerIteration(int maxReportMonitoringFactsPerIteration) {
        this.maxReportMonitoringFactsPerIteration = maxReportMonitoringFactsPerIteration;
    }

    private boolean hasAuditEvents(boolean fromArchive) {
        return auditAccessTransferService.getAuditEventCount(fromArchive) > 0;
    }

    public String getId() {
        return null;
    }

    @Override
    public void init(ExporterModuleContext exportContext) {
    }

    public boolean toProcess() {
        return true;
    }

    @Override
    public void process() {
        // Each kind is attempted only when its source count is positive; audit events are checked
        // separately for live and archived sources.
        if (hasAccessEvents()) {
            processAccessEvents();
        }
        if (hasAuditEvents(false)) {
            processAuditEvents(false);
        }
        if (hasAuditEvents(true)) {
            processAuditEvents(true);
        }

        if (hasReportMonitoringFacts()) {
            processReportMonitoringFacts();
        }
    }

    private void processAccessEvents() {
        int firstResult = 0;
        // The audit-database count acts as the resume point, because rows already copied there are
        // counted before any new transfer begins.
        int accessEventsCountFromAuditDB = auditAccessTransferService.getAccessEventsCountFromAuditDB();
        int accessEventsCount = auditAccessTransferService.getAccessEventsCount();
        // Equal counts mean nothing remains, so the method returns before any transfer call.
        if (accessEventsCount == accessEventsCountFromAuditDB) {
            commandOut.info(accessEventsCountFromAuditDB + " Access Events Transfer has been already completed");
            return;
        } else if (accessEventsCount > accessEventsCountFromAuditDB &&
                accessEventsCountFromAuditDB > 0) {
            // Resumes after the rows already copied: with 1000 in the source and 400 in the audit
            // database, the transfer starts at offset 400.
            firstResult = accessEventsCountFromAuditDB;
            commandOut.info("Access Events Transfer retry started from " + firstResult + "/" + accessEventsCount);
        } else {
            // Reached when the audit database holds none of these rows, and also when it holds
            // more than the source; both cases start at offset 0.
            commandOut.info("Access Events Transfer has been started");
        }

        List<AccessEvent> accessEventsBuffer = auditAccessTransferService.transferAllAccessEvents(firstResult, maxAccessEventsPerIteration);
        while (!accessEventsBuffer.isEmpty()) {
            // Prints the position after this page, before the offset advances: starting at 400
            // with a page of 100, it shows "Transferred 500/1000".
            commandOut.info("Transferred " + (firstResult + accessEventsBuffer.size()) + "/" + accessEventsCount +
                    " accessEvents");
            // The offset grows by the rows actually returned, and the loop ends only when a
            // transfer call returns an empty list.
            firstResult += accessEventsBuffer.size();
            accessEventsBuffer = auditAccessTransferService.transferAllAccessEvents(firstResult, maxAccessEventsPerIteration);
        }
    }

    private void processAuditEvents(boolean fromArchive) {
        int firstResult = 0;
        // The same three-way decision as for access events, made separately for the live and the
        // archived audit event sources.
        int auditEventCountFromAuditDB = auditAccessTransferService.getAuditEventCountFromAuditDB(fromArchive);
        int auditEventCount = auditAccessTransferService.getAuditEventCount(fromArchive);
        if (auditEventCount == auditEventCountFromAuditDB) {
            commandOut.info(auditEventCountFromAuditDB + " Audit Events " + (fromArchive ? "from events archive" : "") +
                "Transfer has been already completed");
            return;
        } else if (auditEventCount > auditEventCountFromAuditDB &&
                auditEventCountFromAuditDB > 0) {
            // Picks up after the events already in the audit database, e.g. 300 of 900 copied
            // means the transfer restarts at offset 300.
            firstResult = auditEventCountFromAuditDB;
            commandOut.info("Audit Events Transfer retry started from " + firstResult + "/" + auditEventCount + " " +
                    (fromArchive ? "from events archive" : ""));
        } else {
            commandOut.info("Audit Events Transfer has been started " +
                    (fromArchive ? "from events archive" : ""));
        }

        List<AuditEvent> auditEventBuffer = auditAccessTransferService.transferAllAuditEvents(firstResult, maxAuditEventsPerIteration, fromArchive);
        while (!auditEventBuffer.isEmpty()) {
            // Reports the offset plus this page's size against the source total, with the archive
            // suffix when the archived source is being transferred.
            commandOut.info("Transferred " + (firstResult + auditEventBuffer.size()) + "/" + auditEventCount +
                " Audit Events " + (fromArchive ? "from events archive" : ""));
            firstResult += auditEventBuffer.size();
            // The archive flag is passed to every page, so a single loop never mixes live and
            // archived events.
            auditEventBuffer = auditAccessTransferService.transferAllAuditEvents(firstResult, maxAuditEventsPerIteration, fromArchive);
        }
    }

    /**
     * Protected, unlike the other checks, so a subclass can change whether access events are
     * transferred.
     */
    protected boolean hasAccessEvents() {
        return auditAccessTransferService.getAccessEventsCount() > 0;
    }

    private boolean hasReportMonitoringFacts() {
        return auditAccessTransferService.getReportMonitoringFactCount() > 0;
    }

    private void processReportMonitoringFacts() {
        int firstResult = 0;
        // The audit-database count is the resume point for report monitoring facts, just as for
        // the other kinds.
        int reportMonitoringFactCountFromAuditDB = auditAccessTransferService.getReportMonitoringFactCountFromAuditDB();
        int reportMonitoringFactCount = auditAccessTransferService.getReportMonitoringFactCount();
        // Matching counts mean the facts were already fully transferred, so the method returns
        // before any transfer call.
        if (reportMonitoringFactCount == reportMonitoringFactCountFromAuditDB) {
            commandOut.info(reportMonitoringFactCountFromAuditDB + " ReportMonitoringFacts Transfer has been already completed");
            return;
        } else if (reportMonitoringFactCount > reportMonitoringFactCountFromAuditDB &&
                reportMonitoringFactCountFromAuditDB > 0) {
            // Continues after the facts already copied, e.g. 50 of 200 gives a first offset of 50.
            firstResult = reportMonitoringFactCountFromAuditDB;
            commandOut.info("ReportMonitoringFacts Transfer retry started from " + firstResult + "/" + reportMonitoringFactCount);
        } else {
            // Reached when the audit database has no facts, or has more than the source; the
            // transfer then starts at offset 0.
            commandOut.info("ReportMonitoringFacts Transfer has been started");
        }

        List<ReportMonitoringFact> reportMonitoringFactsBuffer = auditAccessTransferService.transferAllReportMonitoringFacts(firstResult, maxReportMonitoringFactsPerIteration);
        // Pages are requested until an empty list comes back, and each message shows the
        // cumulative position against the source total.
        while (!reportMonitoringFactsBuffer.isEmpty()) {
            commandOut.info("Transferred " + (firstResult + reportMonitoringFactsBuffer.size()) + "/" + reportMonitoringFactCount +
                    " ReportMonitoringFacts");
            firstResult += reportMonitoringFactsBuffer.size();
            reportMonitoringFactsBuffer = auditAccessTransferService.transferAllReportMonitoringFacts(firstResult, maxReportMonitoringFactsPerIteration);
        }
    }
}
