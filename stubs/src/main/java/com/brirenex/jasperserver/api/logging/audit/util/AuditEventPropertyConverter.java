/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

public interface AuditEventPropertyConverter {

    void convert(Object param, AuditEventProperty auditEventProperty);
}
