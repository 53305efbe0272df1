/*
 * Declares an audit service contract, extending LoggingService, for importing, counting and paging
 * audit events and report monitoring facts, for setting two audit-event age limits, and for
 * purging and archiving events; only the audit-event import, count and list methods take a
 * fromArchive flag.
 */
package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.api.logging.service.LoggingService;

import java.util.List;

public interface AuditService extends LoggingService {

    public boolean isMonitoringEnabled();

    public void importAuditEvent(AuditEvent auditEvent, boolean fromArchive);

    public void importReportMonitoringFact(ReportMonitoringFact reportMonitoringFact);

    public int getAuditEventCount(boolean fromArchive);

    public int getReportMonitoringFactCount();

    public void setMaxAuditEventAge(int days);

    /**
     * Results come back a page at a time, set by a start offset and a maximum count.
     */
    public List<AuditEvent> getAllAuditEvents(int firstResult, int maxResults, boolean fromArchive);

    public List<ReportMonitoringFact> getAllReportMonitoringFacts(int firstResult, int maxResults);

    public void setMaxAuditEventAgeToArchive(int maxAuditEventAgeToArchive);

    public void purgeAuditEvents();

    public void archiveAuditEvents();
}
