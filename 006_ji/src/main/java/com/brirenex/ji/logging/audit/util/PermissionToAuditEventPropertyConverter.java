/*
 * Turns an integer permission mask into two audit property values: the raw number as text, and a
 * readable list of the permission names whose bits are set. Values that are null or not an Integer
 * leave the property untouched.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;

import org.springframework.security.acl.basic.SimpleAclEntry;

public class PermissionToAuditEventPropertyConverter implements AuditEventPropertyConverter {

    /**
     * Adds ", " only once something has been appended, so the first name gets no leading
     * separator.
     */
    private void addSeparatorToStringBuilder(StringBuilder sb) {
        if (sb != null && sb.length() > 0) {
            sb.append(", ");
        }
    }

    @Override
    public void convert(Object value, AuditEventProperty auditEventProperty){
        // The raw number is stored first, so the property keeps the exact mask even when no named
        // flag matches it.
        if (value != null && value instanceof Integer) {
            ConverterUtil.setValue(value.toString(), auditEventProperty);
            int permissionValue = (Integer) value;

            StringBuilder sb = new StringBuilder();
            if (permissionValue == SimpleAclEntry.NOTHING) {
                sb.append("NOTHING");
            } else {
                // Each test needs every bit of the flag to be set. Names are always emitted in
                // this fixed order, so a mask with WRITE and READ set yields "READ, WRITE".
                if ((permissionValue & SimpleAclEntry.ADMINISTRATION) == SimpleAclEntry.ADMINISTRATION) {
                    addSeparatorToStringBuilder(sb);
                    sb.append("ADMINISTRATION");
                }
                if ((permissionValue & SimpleAclEntry.CREATE) == SimpleAclEntry.CREATE) {
                    addSeparatorToStringBuilder(sb);
                    sb.append("CREATE");
                }
                if ((permissionValue & SimpleAclEntry.READ) == SimpleAclEntry.READ) {
                    addSeparatorToStringBuilder(sb);
                    sb.append("READ");
                }
                if ((permissionValue & SimpleAclEntry.WRITE) == SimpleAclEntry.WRITE) {
                    addSeparatorToStringBuilder(sb);
                    sb.append("WRITE");
                }
                if ((permissionValue & SimpleAclEntry.DELETE) == SimpleAclEntry.DELETE) {
                    addSeparatorToStringBuilder(sb);
                    sb.append("DELETE");
                }
            }

            // If the mask is nonzero but matches none of the five flags, this stores an empty
            // string.
            ConverterUtil.setClobValue(sb.toString(), auditEventProperty);
        }
    }

}
