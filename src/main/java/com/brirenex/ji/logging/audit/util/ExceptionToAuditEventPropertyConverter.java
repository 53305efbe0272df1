/*
 * Records a Throwable as its message in the short value and its full printed stack trace in the
 * clob value. Other parameter types are ignored.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    private String getExceptionStackTrace(Throwable ex)
    {
        if(ex != null)
        {
            StringWriter sw = new StringWriter();
            // printStackTrace writes the trace, including any chained causes, into the in-memory
            // writer that is returned as text.
            ex.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        return null;
    }

    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        if (param == null || !(param instanceof Throwable)) return;
        String message = ((Throwable)param).getMessage();
        // An exception without a message falls back to toString, which for a plain Throwable with
        // no message is its class name.
        if(message == null){
            message = param.toString();
            if (message == null){
                message = "UNKNOWN_EXCEPTION";
            }
        }
        ConverterUtil.setValue(message, auditEventProperty);
        ConverterUtil.setClobValue(getExceptionStackTrace((Throwable)param), auditEventProperty);
    }

}
