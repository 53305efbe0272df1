package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.access.domain.AccessEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;

import java.util.List;

/**
 * Moves access events, audit events (live or archived) and report monitoring facts from the
 * repository DB to the separate audit DB. Each transferAll call reads one page from the
 * repository DB in a stable order, writes it to the audit DB and returns the rows it copied, so an
 * empty list means the source is exhausted. The counts of both sides let a caller resume.
 */
public interface AuditAccessTransferService {

    public int getAccessEventsCount();

    public int getAccessEventsCountFromAuditDB();

    public int getAuditEventCount(boolean fromArchive);

    public int getAuditEventCountFromAuditDB(boolean fromArchive);

    public int getReportMonitoringFactCount();

    public int getReportMonitoringFactCountFromAuditDB();

    public List<AccessEvent> transferAllAccessEvents(int firstResult, int maxResults);

    public List<AuditEvent> transferAllAuditEvents(int firstResult, int maxResults, boolean fromArchive);

    public List<ReportMonitoringFact> transferAllReportMonitoringFacts(int firstResult, int maxResults);
}
