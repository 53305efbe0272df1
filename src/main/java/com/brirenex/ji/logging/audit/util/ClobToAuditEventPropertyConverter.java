/*
 * Stores the toString of any non-null parameter as the property's clob value, cut to the clob
 * limit, and leaves the short value untouched.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

public class ClobToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null) return;
        ConverterUtil.setClobValue(param.toString(), auditEventProperty);
    }
}
