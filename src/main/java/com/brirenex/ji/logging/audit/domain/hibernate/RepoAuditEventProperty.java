/*
 * Persistent form of one audit event property: a type string plus a value held in two text slots,
 * value and clobValue, linked back to its owning AuditEvent. toClient asks the given
 * ResourceFactory for the implementation class of AuditEventProperty, instantiates it and copies
 * the type and both values across. copyFromClient copies the same three fields from a client
 * object into this one. Neither direction touches id or auditEvent, so the identifier and the
 * owning event are set only through their setters.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;

public class RepoAuditEventProperty implements AuditEventProperty, IdedObject {

    private long id;
    /**
     * Owning event; it changes only through setAuditEvent, because both conversion methods leave
     * it as it is.
     */
    private AuditEvent auditEvent;
    private String propertyType;
    private String value;
    /**
     * Kept apart from value and carried separately by both conversions, so a property may fill
     * either slot or both.
     */
    private String clobValue;

    /**
     * Public no-property constructor to add model objects to session
     */
    public RepoAuditEventProperty() {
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
     * Builds a fresh client object on each call, so later changes to it do not reach this entity's
     * fields.
     */
    public Object toClient(ResourceFactory clientClassFactory) {
        AuditEventProperty clientAuditEventProperty =
                (AuditEventProperty) clientClassFactory.newObject(
                        clientClassFactory.getImplementationClass(AuditEventProperty.class));
        clientAuditEventProperty.setValue(getValue());
        clientAuditEventProperty.setClobValue(getClobValue());
        clientAuditEventProperty.setPropertyType(getPropertyType());
        return clientAuditEventProperty;
    }

    /**
     * The cast requires objIdent to implement AuditEventProperty; any other type raises
     * ClassCastException before any field is written.
     */
    public void copyFromClient(Object objIdent, PersistentObjectResolver resolver) {
        AuditEventProperty auditEventProperty = (AuditEventProperty) objIdent;
        setPropertyType(auditEventProperty.getPropertyType());
        setClobValue(auditEventProperty.getClobValue());
        setValue(auditEventProperty.getValue());
    }

}
