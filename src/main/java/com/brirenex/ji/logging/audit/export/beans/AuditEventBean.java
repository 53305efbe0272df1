/*
 * Carries one audit event between its domain form and a plain bean form used by the audit export
 * and import code. convertFrom copies the event's scalar fields and rebuilds the property array
 * from the event's property collection. convertTo does the reverse. It gets fresh property objects
 * from the import handler and links each one back to the event. Only when the import context lists
 * newly generated tenant ids are the user name, tenant id and resource URI then passed through
 * tenant-string patterns, reading back the values the plain copy just wrote.
 */
package com.brirenex.ji.logging.audit.export.beans;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.TenantStrHolderPattern;
import com.brirenex.ji.logging.audit.export.AuditEventsImportHandler;

import java.util.Date;

public class AuditEventBean {

    private String userName;
    private String tenantId;

    private Date eventDate;
    private String resourceUri;

    private String resourceType;
    private String eventType;

    private String requestType;

    /**
     * Null rather than empty when the source event had no properties;
     * convertAuditEventPropertiesTo treats null and zero length alike.
     */
    private AuditEventPropertyBean[] auditEventProperties;

    /**
     * Overwrites every field, including the property array, so a reused bean keeps nothing from an
     * earlier event.
     */
    public void convertFrom(AuditEvent aAuditEvent) {
        setUserName(aAuditEvent.getUsername());
        setTenantId(aAuditEvent.getTenantId());

        setEventDate(aAuditEvent.getEventDate());
        setResourceUri(aAuditEvent.getResourceUri());

        setResourceType(aAuditEvent.getResourceType());
        setEventType(aAuditEvent.getEventType());

        setRequestType(aAuditEvent.getRequestType());

        convertAuditEventPropertiesFrom(aAuditEvent);
    }

    public void convertAuditEventPropertiesFrom(AuditEvent aAuditEvent) {
        // Starts as null, so an event with no properties leaves the bean's array null and replaces
        // any earlier array. The isEmpty call needs the event's property collection to be
        // non-null.
        AuditEventPropertyBean[] auditEventProperties = null;
        if (!aAuditEvent.getAuditEventProperties().isEmpty()) {
            auditEventProperties = new AuditEventPropertyBean[aAuditEvent.getAuditEventProperties().size()];
            // The index follows the collection's iteration order: with three properties the beans
            // land at 0, 1 and 2, and the array is sized to exactly that count.
            int i = 0;
            for (AuditEventProperty auditEventProperty : aAuditEvent.getAuditEventProperties()) {
                AuditEventPropertyBean auditEventPropertyBean = new AuditEventPropertyBean();
                auditEventPropertyBean.convertFrom(auditEventProperty);
                auditEventProperties[i++] = auditEventPropertyBean;
            }
        }
        setAuditEventProperties(auditEventProperties);
    }

    /**
     * The handler supplies the new property objects and the context supplies the tenant id
     * replacements; the scalar fields are written first.
     */
    public void convertTo(AuditEvent anAuditEvent, AuditEventsImportHandler auditEventsImportHandler,
                          ImporterModuleContext context) {
        anAuditEvent.setUsername(getUserName());
        anAuditEvent.setTenantId(getTenantId());

        anAuditEvent.setEventDate(getEventDate());
        anAuditEvent.setResourceUri(getResourceUri());

        anAuditEvent.setResourceType(getResourceType());
        anAuditEvent.setEventType(getEventType());

        anAuditEvent.setRequestType(getRequestType());

        // Properties are converted before the tenant rewrite, which touches only the event's own
        // user name, tenant id and resource URI and leaves the properties as converted.
        convertAuditEventPropertiesTo(anAuditEvent, auditEventsImportHandler);

        // Runs after the plain copy because each replacement reads the value just set on
        // anAuditEvent. With no generated tenant ids, the exported strings are kept as they are.
        if (!context.getNewGeneratedTenantIds().isEmpty()) { // post-processing pattern replace
            anAuditEvent.setUsername(TenantStrHolderPattern.TENANT_QUALIFIED_NAME.replaceWithNewTenantIds(
                    context.getNewGeneratedTenantIds(), anAuditEvent.getUsername()));
            anAuditEvent.setTenantId(TenantStrHolderPattern.TENANT_ID.replaceWithNewTenantIds(
                    context.getNewGeneratedTenantIds(), anAuditEvent.getTenantId()));
            anAuditEvent.setResourceUri(TenantStrHolderPattern.TENANT_FOLDER_URI.replaceWithNewTenantIds(
                    context.getNewGeneratedTenantIds(), anAuditEvent.getResourceUri()));
        }
    }

    public void convertAuditEventPropertiesTo(AuditEvent anAuditEvent,
                                              AuditEventsImportHandler auditEventsImportHandler) {
        // A null array and a zero-length array both add nothing to the event.
        if (getAuditEventProperties() != null && getAuditEventProperties().length > 0) {
            for (int i = 0; i < getAuditEventProperties().length; i++) {
                // Each property object comes from the handler instead of being constructed here,
                // and its bean fills it before it is linked to the event.
                AuditEventProperty auditEventProperty = auditEventsImportHandler.createNewAuditEventProperty();
                AuditEventPropertyBean auditEventPropertyBean = getAuditEventProperties()[i];
                auditEventPropertyBean.convertTo(auditEventProperty);
                auditEventProperty.setAuditEvent(anAuditEvent);
                // Appends to the event's existing collection without clearing it, so calling this
                // twice adds each property twice; the collection must be non-null.
                anAuditEvent.getAuditEventProperties().add(auditEventProperty);
            }
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String aUserName) {
        this.userName = aUserName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String aTenantId) {
        this.tenantId = aTenantId;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date anEventDate) {
        this.eventDate = anEventDate;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String aResourceUri) {
        this.resourceUri = aResourceUri;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String aResourceType) {
        this.resourceType = aResourceType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String aEventType) {
        this.eventType = aEventType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String aRequestType) {
        this.requestType = aRequestType;
    }

    public AuditEventPropertyBean[] getAuditEventProperties() {
        return auditEventProperties;
    }

    public void setAuditEventProperties(AuditEventPropertyBean[] anAuditEventProperties) {
        this.auditEventProperties = anAuditEventProperties;
    }
}
