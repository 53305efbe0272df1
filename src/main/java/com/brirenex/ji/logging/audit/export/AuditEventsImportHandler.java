/*
 * Supplies new AuditEventProperty instances while imported audit event beans are converted.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

public interface AuditEventsImportHandler {
	AuditEventProperty createNewAuditEventProperty();
}
