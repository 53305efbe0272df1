/*
 * Turns a two-element key/value array into one "key=value" text, which ConverterUtil stores as the
 * property's short value, cut to 250 characters.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

public class AnalysisOptionToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        // Inputs that are not arrays are ignored and leave the property unchanged.
        if (param == null || !(param instanceof Object[])) return;
        Object[] keyValuePair = (Object[]) param;
        if (keyValuePair.length != 2) throw new JSException("Array should contain 2 elements");
        StringBuilder sb = new StringBuilder();
        // For example {"rows", 10} becomes "rows=10", and a null element is written as "null".
        sb.append(keyValuePair[0]).append("=").append(keyValuePair[1]);
        ConverterUtil.setValue(sb.toString(), auditEventProperty);
    }
}
