/*
 * Stores a parameter's text in the short value only after checking that the text parses as a long.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

public class LongToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null) return;
        try {
            // The parse result is thrown away. The parse only serves to reject text such as "4.2"
            // or "abc" with a JSException, while "42" is stored as "42".
            Long.valueOf(param.toString());
        } catch (NumberFormatException e) {
            throw new JSException("Only parameters which could be converted to long are supported");
        }
        ConverterUtil.setValue(param.toString(), auditEventProperty);
    }
}
