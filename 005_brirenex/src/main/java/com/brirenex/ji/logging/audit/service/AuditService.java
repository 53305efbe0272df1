package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.service.LoggingService;

import java.util.List;

/**
 * Interface to retrieve events recorded by audit feature
 */
public interface AuditService extends LoggingService {

    /**
     * Saves the audit event to DB (probably immediately)
     */
    void saveAuditEvent(AuditEvent auditEvent, boolean fromArchive);

    /**
     * fromArchive selects the archive table instead of the main audit table.
     */
    int getAuditEventCount(boolean fromArchive);

    void setMaxAuditEventAge(int auditEventMaxAge);

    /**
     * offset and maxRows page the result; fromArchive picks the table as above.
     */
    List<AuditEvent> getAllAuditEvents(int offset, int maxRows, boolean fromArchive);

    // DAYS!
    void setMaxAuditEventAgeToArchive(int maxAuditEventAgeToArchive);

    // Purge archived events to save the space
    void purgeAuditEvents();

    // Move event records to archive table
    // TODO Migrate or DBA?
    void archiveAuditEvents();

}
