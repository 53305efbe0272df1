package com.brirenex.ji.logging.audit.export.beans;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

/**
 * Flat copy of an AuditEventProperty used for export and import. The owning event is not kept;
 * AuditEventBean links the property back to its event on import.
 */
public class AuditEventPropertyBean {

    private String propertyType;
    private String value;
    private String clobValue;

    public void convertFrom(AuditEventProperty anAuditEventProperty) {
        setPropertyType(anAuditEventProperty.getPropertyType());
        setValue(anAuditEventProperty.getValue());
        setClobValue(anAuditEventProperty.getClobValue());
    }

    public void convertTo(AuditEventProperty anAuditEventProperty) {
        anAuditEventProperty.setPropertyType(getPropertyType());
        anAuditEventProperty.setValue(getValue());
        anAuditEventProperty.setClobValue(getClobValue());
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String aPropertyType) {
        this.propertyType = aPropertyType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        this.value = aValue;
    }

    public String getClobValue() {
        return clobValue;
    }

    public void setClobValue(String aClobValue) {
        this.clobValue = aClobValue;
    }
}
