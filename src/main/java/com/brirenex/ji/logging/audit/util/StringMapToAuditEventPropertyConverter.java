/*
 * Flattens a map into CRLF-separated "key=value" lines and writes the same text to both fields.
 * The short copy is cut to 250 characters and the clob copy to the clob limit.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

import java.util.Map;

public class StringMapToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null || !(param instanceof Map)) return;
        Map paramsMap = (Map) param;
        StringBuilder sb = new StringBuilder();
        for (Object key : paramsMap.keySet()) {
            if (sb.length() > 0) sb.append("\r\n");
            Object value = paramsMap.get(key);
            // Null keys and values are written as "NULL", and an empty map stores "" in both
            // fields.
            String keyString = key != null ? key.toString() : "NULL";
            String valueString = value != null ? value.toString() : "NULL";
            sb.append(keyString).append("=").append(valueString);
        }
        String value = sb.toString();
        ConverterUtil.setValue(value, auditEventProperty);
        ConverterUtil.setClobValue(value, auditEventProperty);
    }
}
