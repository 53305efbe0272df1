/*
 * Shared helpers the converters use to write truncated text into an audit property and to flatten
 * maps, collections and resource URIs into strings.
 */
package com.brirenex.ji.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.PermissionUriProtocol;

import java.util.Collection;
import java.util.Map;

public class ConverterUtil {

    public static final int MAX_VALUE_LENGTH = 250;
    public static final int MAX_CLOB_VALUE_LENGTH = 400000;

    /**
     * Keeps only the first MAX_VALUE_LENGTH characters, so a 300-character string is stored as its
     * first 250. A null value leaves the property untouched.
     */
    public static void setValue(String value, AuditEventProperty auditEventProperty) {
        if (value == null) return;
        auditEventProperty.setValue(value.substring(0, Math.min(value.length(), MAX_VALUE_LENGTH)));
    }

    /**
     * Applies the same truncation to the clob value, capped at MAX_CLOB_VALUE_LENGTH characters.
     */
    public static void setClobValue(String value, AuditEventProperty auditEventProperty) {
        if (value == null) return;
        auditEventProperty.setClobValue(value.substring(0, Math.min(value.length(), MAX_CLOB_VALUE_LENGTH)));
    }

    public static String convertMapToString(Map map) {
        StringBuilder sb = new StringBuilder();
        for (Object entryObj : map.entrySet()) {
            // Entries are joined by CRLF. Keys must be non-null, while a null value is appended as
            // the text "null".
            if (sb.length() > 0) sb.append("\r\n");
            Map.Entry entry = (Map.Entry) entryObj;
            String keyString = entry.getKey().toString();
            String valuestring = entry.getValue() != null ? entry.getValue().toString() : null;
            sb.append(keyString).append("=").append(valuestring);
        }
        return sb.toString();
    }

    public static String convertCollectionToString(Collection collection) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : collection) {
            // Null elements are skipped without leaving an empty line, and an empty collection
            // yields "".
            if (obj != null) {
                if (sb.length() > 0) sb.append("\r\n");
                sb.append(obj.toString());
            }
        }
        return sb.toString();
    }

    public static String cutResourceUriPrefix(String uri) {
        if(uri!= null){
            if (uri.startsWith("repo")){
                // Drops "repo" plus the one character after it, so "repo:/reports/a" becomes
                // "/reports/a". URIs with neither prefix, and null, come back unchanged.
                uri = uri.substring("repo".length() + 1);
            }else if (uri.startsWith(PermissionUriProtocol.ATTRIBUTE.getProtocolPrefix())){
                uri = uri.substring(PermissionUriProtocol.ATTRIBUTE.getProtocolPrefix().length());
            }
        }
        return uri;
    }
}
