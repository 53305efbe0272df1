/*
 * Records any non-null parameter as the word YES or NO in the short value, based on the text its
 * toString returns.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

public class BooleanToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    public static final String YES_VALUE = "YES";
    public static final String NO_VALUE = "NO";

    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null) return;
        Boolean value;
        try {
            // Boolean.valueOf gives true only for the text "true" in any letter case, so "TRUE"
            // maps to YES while "1" or "yes" map to NO.
            value = Boolean.valueOf(param.toString());
        } catch (NumberFormatException e) {
            throw new JSException("Only parameters which could be converted to boolean are supported");
        }
        ConverterUtil.setValue(value ? YES_VALUE : NO_VALUE, auditEventProperty);
    }
}
