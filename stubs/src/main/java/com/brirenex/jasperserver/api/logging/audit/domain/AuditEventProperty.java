/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.domain;

public interface AuditEventProperty {

    AuditEvent getAuditEvent();

    void setAuditEvent(AuditEvent auditEvent);

    String getPropertyType();

    void setPropertyType(String propertyType);

    String getValue();

    void setValue(String value);

    String getClobValue();

    void setClobValue(String clobValue);
}
