/*
 * Archive counterpart of the audit event property entity, with the same fields and the same
 * conversion logic, kept as its own class so that queries can name archived properties separately
 * from live ones. AuditServiceImpl.purgeAuditEvents deletes rows of this type whose parent is an
 * archived event older than the age limit, and it does so before deleting the events themselves.
 * toClient returns a plain client AuditEventProperty, so callers cannot tell an archived property
 * from a live one by its type.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;

public class RepoAuditEventPropertyArchive implements AuditEventProperty, IdedObject {

    private long id;
    /**
     * The purge query reaches the parent through this link as p.auditEvent.id; a row whose link is
     * null matches no parent id and is never purged with an event.
     */
    private AuditEvent auditEvent;
    private String propertyType;
    private String value;
    private String clobValue;

    /**
     * Public no-property constructor to add model objects to session
     */
    public RepoAuditEventPropertyArchive() {
        super();
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AuditEvent getAuditEvent() {
        return this.auditEvent;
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

    /**
     * The factory picks the same client class as for live properties, so archived and live
     * properties come back to callers in one shape.
     */
    public Object toClient(ResourceFactory clientClassFactory) {
        AuditEventProperty clientAuditEventProperty =
            (AuditEventProperty)clientClassFactory.newObject(
                    clientClassFactory.getImplementationClass(AuditEventProperty.class));
        clientAuditEventProperty.setValue(getValue());
        clientAuditEventProperty.setClobValue(getClobValue());
        clientAuditEventProperty.setPropertyType(getPropertyType());
        return clientAuditEventProperty;
    }

    /**
     * Copies only type, clob value and value; id and auditEvent keep their current values, and an
     * argument that is not an AuditEventProperty fails the cast.
     */
    public void copyFromClient(Object objIdent, PersistentObjectResolver resolver) {
        AuditEventProperty auditEventProperty = (AuditEventProperty)objIdent;
        setPropertyType(auditEventProperty.getPropertyType());
        setClobValue(auditEventProperty.getClobValue());
        setValue(auditEventProperty.getValue());
    }
}
