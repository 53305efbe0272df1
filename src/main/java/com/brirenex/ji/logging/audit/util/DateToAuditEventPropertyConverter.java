/*
 * Formats a Date parameter as "yyyy-MM-dd HH:mm:ss" text in the short value and ignores every
 * other type.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null || !(param instanceof Date)) return;
        // A new formatter on each call keeps the non-thread-safe SimpleDateFormat unshared. Output
        // uses the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ConverterUtil.setValue(sdf.format((Date) param), auditEventProperty);
    }
}
