/*
 * Writes an int array as comma-separated text in the short value. Other types, including Integer
 * arrays, are ignored.
 */
package com.brirenex.ji.logging.audit.util;

import com.google.common.primitives.Ints;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

public class IntArrayToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null || !(param instanceof int[])) return;
        int[] sizes = (int[]) param;
        // For example {1, 2, 3} becomes "1, 2, 3", and an empty array gives "".
        String value = Ints.join(", ", sizes);
        ConverterUtil.setValue(value, auditEventProperty);
    }
}
