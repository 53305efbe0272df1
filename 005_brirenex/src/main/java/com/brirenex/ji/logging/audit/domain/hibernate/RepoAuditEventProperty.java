/*
 * Holds the persistent form of one audit event property: its type, a short value, a long clob
 * value, an id and a link to the owning event. toClient and copyFromClient move the type, value
 * and clob value between this object and a client AuditEventProperty. Neither method copies the id
 * or the owning event.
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
     * Owning event. It is set only through setAuditEvent, because neither conversion method
     * touches it.
     */
    private AuditEvent auditEvent;
    private String propertyType;
    private String value;
    /**
     * Kept separate from value so long text can be stored apart from the short value; both are
     * copied in each conversion.
     */
    private String clobValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    /**
     * Builds the client object from the factory's implementation class for AuditEventProperty, so
     * the client type depends on how that factory is set up. The new object's id and owning event
     * stay unset.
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
     * The argument must be an AuditEventProperty, or the cast throws ClassCastException. The
     * resolver is not used, and this object's own id and event link are left as they were.
     */
    public void copyFromClient(Object objIdent, PersistentObjectResolver resolver) {
        AuditEventProperty auditEventProperty = (AuditEventProperty) objIdent;

        setPropertyType(auditEventProperty.getPropertyType());
        setClobValue(auditEventProperty.getClobValue());
        setValue(auditEventProperty.getValue());
    }
}
