/*
 * Records a permission integer twice: the raw number goes into the short value and a readable list
 * of permission names goes into the clob value.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;
import com.brirenex.jasperserver.api.metadata.security.JasperServerPermission;

public class PermissionToAuditEventPropertyConverter implements AuditEventPropertyConverter
{
    /**
     * Adds ", " only after the first name, so the list reads "READ, WRITE" with no leading
     * separator.
     */
    private void addSeparatorToStringBuilder(StringBuilder sb)
    {
        if(sb != null && sb.length() >0)
        {
            sb.append(", ");
        }
    }

    @Override
    public void convert(Object param, AuditEventProperty auditEventProperty) {
        // Only Integer parameters are handled, so a Long or String holding the same number is
        // ignored.
        if (param == null || !(param instanceof Integer)) return;
        ConverterUtil.setValue(param.toString(), auditEventProperty);
        int permissionValue = ((Integer)param).intValue();
        StringBuilder sb = new StringBuilder();
        // NOTHING matches only when the value equals its mask. Every other permission below
        // matches when all of its mask bits are set, so one value can yield several names.
        if (permissionValue == JasperServerPermission.NOTHING.getMask()){
            sb.append("NOTHING");
        } else {
            // Names are appended in this fixed check order, so a value holding both the READ and
            // WRITE masks gives "READ, WRITE".
            if ((permissionValue & JasperServerPermission.ADMINISTRATION.getMask()) == JasperServerPermission.ADMINISTRATION.getMask()){
                addSeparatorToStringBuilder(sb);
                sb.append("ADMINISTRATION");
            }

            if ((permissionValue & JasperServerPermission.CREATE.getMask()) == JasperServerPermission.CREATE.getMask()) {
                addSeparatorToStringBuilder(sb);
                sb.append("CREATE");
            }

            if ((permissionValue & JasperServerPermission.READ.getMask()) == JasperServerPermission.READ.getMask()){
                addSeparatorToStringBuilder(sb);
                sb.append("READ");
            }

            if ((permissionValue & JasperServerPermission.WRITE.getMask()) == JasperServerPermission.WRITE.getMask()){
                addSeparatorToStringBuilder(sb);
                sb.append("WRITE");
            }

            if ((permissionValue & JasperServerPermission.DELETE.getMask()) == JasperServerPermission.DELETE.getMask()){
                addSeparatorToStringBuilder(sb);
                sb.append("DELETE");
            }
        }

        // A value that is not NOTHING and contains none of these masks stores an empty string.
        ConverterUtil.setClobValue(sb.toString(), auditEventProperty);
    }
}
