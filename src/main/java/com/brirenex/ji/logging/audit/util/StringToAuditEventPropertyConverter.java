/*
 * Stores the toString of any non-null parameter in the short value, keeping only its first 250
 * characters, and leaves the clob value untouched.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

public class StringToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if(param == null)return;
        String value = param.toString();
        ConverterUtil.setValue(value, auditEventProperty);
    }
}
