/*
 * Writes a profile attribute as "name=value" text in the short value and ignores any other
 * parameter type.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;

public class ProfileAttributeToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null || !(param instanceof ProfileAttribute)) return;
        ProfileAttribute profileAttribute = (ProfileAttribute) param;
        // String.valueOf and append render a null name or value as "null", so an attribute with no
        // value is stored as "name=null".
        String value = new StringBuilder(String.valueOf(profileAttribute.getAttrName())).append("=").append(profileAttribute.getAttrValue()).toString();
        ConverterUtil.setValue(value, auditEventProperty);
    }
}
