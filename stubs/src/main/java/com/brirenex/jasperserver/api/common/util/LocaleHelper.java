/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.LocaleHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util;

import java.util.Locale;

import org.springframework.util.StringUtils;

public class LocaleHelper {

    private static final LocaleHelper instance = new LocaleHelper();

    public static LocaleHelper getInstance() {
        return instance;
    }

    /**
     * Parses a locale code such as "en_US"; null for a blank code.
     */
    public Locale getLocale(String localeCode) {
        return StringUtils.hasText(localeCode) ? StringUtils.parseLocaleString(localeCode.trim()) : null;
    }
}
