/*
 * Records a report parameter. An entry that maps a parameter name to a JasperReports value
 * parameter is split into the name and its flattened value, and any other parameter is stored as
 * plain text.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.JRValueParameter;

public class ReportParamToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null) {
            return;
        }
        // Anything other than a Map.Entry is stored by its toString alone, in the short value.
        if (!(param instanceof Map.Entry)) {
            ConverterUtil.setValue(param.toString(), auditEventProperty);
            return;
        }

        Map.Entry entry = (Map.Entry) param;
        String keyString = entry.getKey().toString();
        // Entry values must be a JRValueParameter or null. A null parameter or a system-defined
        // one leaves the property unchanged.
        JRValueParameter jrParameter = (JRValueParameter) entry.getValue();
        if (jrParameter != null && !jrParameter.isSystemDefined()) {
            // A collection or map value puts only the key in the short value and its CRLF-joined
            // contents in the clob value.
            if (jrParameter.getValue() instanceof Collection) {
                String valueString = ConverterUtil.convertCollectionToString((Collection) jrParameter.getValue());
                ConverterUtil.setValue(keyString, auditEventProperty);
                ConverterUtil.setClobValue(valueString, auditEventProperty);
            } else if (jrParameter.getValue() instanceof Map) {
                String valueString = ConverterUtil.convertMapToString((Map) jrParameter.getValue());
                ConverterUtil.setValue(keyString, auditEventProperty);
                ConverterUtil.setClobValue(valueString, auditEventProperty);
            } else {
                // For example, key "country" with value "US" gives "country=US", and a null value
                // gives "country=NULL".
                String valueString = jrParameter.getValue() != null ? jrParameter.getValue().toString() : "NULL";
                String value = new StringBuilder(String.valueOf(keyString)).append("=").append(valueString).toString();
                ConverterUtil.setValue(value, auditEventProperty);
                // The clob is filled only when the combined text exceeds the 250-character short
                // limit, so the full text survives up to the clob limit.
                if (value.length() > ConverterUtil.MAX_VALUE_LENGTH) {
                    ConverterUtil.setClobValue(value, auditEventProperty);
                }
            }
        }
    }

}
