/*
 * Stand-in for com.brirenex.jasperserver.core.util.CipherUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util;

import java.io.UnsupportedEncodingException;

import org.springframework.web.util.UriUtils;

public class CipherUtil {

    /**
     * Decodes a URI-encoded (%XX, UTF-8) value; null stays null.
     */
    public static String uriDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UriUtils.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
