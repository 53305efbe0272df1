/*
 * Binds a request without a session, a German locale and the Berlin time zone to the current
 * thread through the holders. It then reads the settings map of the visualizeSettingsProvider bean
 * from the shared program context. The checks cover the theme prefix, the locale and time zone as
 * strings, the missing nonce, and the number and time separators of the locale settings.
 */
package com.brirenex.ji.remote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.ji.adhoc.AdhocContext;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jetty.server.Request;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The client settings of the program's visualizeSettingsProvider for a request of a user in Germany.
 */
public class VisualizeSettingsProviderTest {

    /**
     * The holders are bound to the thread, so resetting them after each test keeps the request,
     * locale and time zone from leaking into later tests on the same thread.
     */
    @After
    public void reset() {
        RequestContextHolder.resetRequestAttributes();
        LocaleContextHolder.resetLocaleContext();
        TimeZoneContextHolder.resetTimeZone();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsCarryTheThemePathAndTheUsersLocaleTimeZoneAndFormats() throws Exception {
        // A Jetty request built with no channel or input, so it has no session.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new Request(null, null)));
        LocaleContextHolder.setLocale(Locale.GERMANY);
        TimeZoneContextHolder.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

        Map<String, Object> settings = (Map<String, Object>) AdhocContext.get()
                .getBean("visualizeSettingsProvider", VisualizeSettingsProvider.class).getSettings();

        assertEquals("themes/default", settings.get(VisualizeSettingsProvider.THEME_PREFIX));
        // The locale is given as its language_COUNTRY string.
        assertEquals("de_DE", settings.get(VisualizeSettingsProvider.USER_LOCALE));
        assertEquals("Europe/Berlin", settings.get(VisualizeSettingsProvider.USER_TIMEZONE));
        // No session: no nonce.
        assertNull(settings.get(VisualizeSettingsProvider.XSS_NONCE));
        Map<String, String> locale = (Map<String, String>) settings.get(VisualizeSettingsProvider.LOCALE_SETTINGS);
        // German number formatting: a comma as the decimal separator and a dot as the grouping
        // separator.
        assertEquals(",", locale.get(VisualizeSettingsProvider.DECIMAL_SEPARATOR));
        assertEquals(".", locale.get(VisualizeSettingsProvider.GROUPING_SEPARATOR));
        assertEquals(" ", locale.get(VisualizeSettingsProvider.TIMESTAMP_SEPARATOR));
    }
}
