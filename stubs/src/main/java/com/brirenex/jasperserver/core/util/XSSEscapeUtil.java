/*
 * Stand-in for com.brirenex.jasperserver.core.util.XSSEscapeUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util;

import org.springframework.web.util.HtmlUtils;

public class XSSEscapeUtil {

    /**
     * Escapes HTML markup so the text cannot carry script.
     */
    public static String cleanXSS(String value) {
        return value == null ? null : HtmlUtils.htmlEscape(value);
    }
}
