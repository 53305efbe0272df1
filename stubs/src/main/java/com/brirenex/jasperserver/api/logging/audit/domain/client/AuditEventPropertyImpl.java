/*
 * Stand-in for the host server's client audit event property (com.brirenex.jasperserver.api.logging.audit.domain).
 */
package com.brirenex.jasperserver.api.logging.audit.domain.client;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

import java.io.Serializable;

public class AuditEventPropertyImpl implements AuditEventProperty, Serializable {

    private AuditEvent auditEvent;
    private String propertyType;
    private String value;
    private String clobValue;

    public AuditEvent getAuditEvent() {
        return auditEvent;
    }

    public void setAuditEvent(AuditEvent auditEvent) {
        this.auditEvent = auditEvent;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getClobValue() {
        return clobValue;
    }

    public void setClobValue(String clobValue) {
        this.clobValue = clobValue;
    }
}
