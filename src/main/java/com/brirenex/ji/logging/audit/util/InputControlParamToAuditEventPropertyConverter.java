/*
 * Records one input control entry: its key goes into the short value and its value, flattened to
 * text, goes into the clob value.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

import java.util.Collection;
import java.util.Map;

public class InputControlParamToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null) return;
        // The parameter must be a Map.Entry with a String key, because any other non-null type
        // fails on this cast.
        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) param;
        String key = entry.getKey();
        ConverterUtil.setValue(key, auditEventProperty);
        Object entryValue = entry.getValue();
        // A null entry value is stored as the text "NULL". A collection is joined one element per
        // CRLF line, with null elements skipped.
        String valueString = "NULL";
        if (entryValue != null) {
            if (entryValue instanceof Collection) {
                valueString = ConverterUtil.convertCollectionToString((Collection) entryValue);
            } else {
                valueString = entryValue.toString();
            }
        }
        ConverterUtil.setClobValue(valueString, auditEventProperty);
    }
}
