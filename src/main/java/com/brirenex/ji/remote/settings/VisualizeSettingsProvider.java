/*
 * Assembles a per-request settings map for a browser-side client from injected configuration and
 * from the current request's theme, locale, time zone and HTTP session. getSettings is the entry
 * point. It combines values set through the setters with values that the private helpers compute
 * on each call, and it nests number and calendar formatting details under their own key. The
 * helpers read the request through Spring's thread-bound holders, so a call must run on a thread
 * serving a servlet request, after the setters have run.
 */
package com.brirenex.ji.remote.settings;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.inputcontrols.util.MessagesCalendarFormatProvider;
import com.brirenex.jasperserver.remote.settings.SettingsProvider;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.ui.context.Theme;
import org.springframework.ui.context.ThemeSource;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ThemeResolver;

public class VisualizeSettingsProvider implements SettingsProvider {
    /**
     * Keys of the map returned by getSettings, down to LOCALE_SETTINGS.
     */
    public static final String THEME_PREFIX = "themePrefix";
    public static final String AVAILABLE_LOCALES_LIST = "availableLocales";
    public static final String JAVASCRIPT_OPTIONS = "javascriptOptions";
    public static final String USER_LOCALE = "userLocale";
    public static final String USER_TIMEZONE = "userTimezone";
    public static final String XSS_NONCE = "xssNonce";
    public static final String LOCALE_SETTINGS = "localeSettings";
    /**
     * Keys of the nested map built by getLocaleSettings.
     */
    public static final String DATE_FORMAT = "dateFormat";
    public static final String TIME_FORMAT = "timeFormat";
    public static final String TIMESTAMP_SEPARATOR = "timestampSeparator";
    public static final String DECIMAL_SEPARATOR = "decimalSeparator";
    public static final String GROUPING_SEPARATOR = "groupingSeparator";
    public static final String LOCALE = "locale";

    /**
     * Session attribute that getXssNonce reads and casts to String.
     */
    public static final String XSS_NONCE_SESSION_ATTRIBUTE = "XSS_NONCE";

    private ThemeSource themeSource;
    private ThemeResolver themeResolver;
    private Map<String, Object> javascriptOptions;
    private List<Locale> userLocalesList;
    private MessagesCalendarFormatProvider configuration;
    private MessageSource messages;

    @Override
    public Object getSettings() {
        Map<String, Object> visualizeSettings = new HashMap<>();
        visualizeSettings.put(THEME_PREFIX, getThemePrefix());
        visualizeSettings.put(AVAILABLE_LOCALES_LIST, userLocalesList);
        visualizeSettings.put(JAVASCRIPT_OPTIONS, javascriptOptions);
        // Locale and zone come from thread-bound holders, so they reflect what was resolved for
        // the current request; the locale string looks like "en_US".
        visualizeSettings.put(USER_LOCALE, LocaleContextHolder.getLocale().toString());
        visualizeSettings.put(USER_TIMEZONE, TimeZoneContextHolder.getTimeZone().getID());
        visualizeSettings.put(XSS_NONCE, getXssNonce());
        visualizeSettings.put(LOCALE_SETTINGS, getLocaleSettings());
        return visualizeSettings;
    }

    // Directory part of the current theme's CSS path (last path segment dropped)
    private String getThemePrefix() {
        HttpServletRequest request = getRequest();
        String themeName = themeResolver.resolveThemeName(request);
        Theme theme = themeSource.getTheme(themeName);
        MessageSource messageSource = theme.getMessageSource();
        // Splitting on "/" and dropping the last piece turns "themes/default/theme.css" into
        // "themes/default"; a value with no "/" gives an empty prefix.
        String[] fullThemePath = messageSource.getMessage("theme.css", null, null).split("/");
        String[] themePrefix = Arrays.copyOfRange(fullThemePath, 0, fullThemePath.length - 1);
        return String.join("/", themePrefix);
    }

    private String getXssNonce() {
        HttpServletRequest request = getRequest();
        // Passing false stops the lookup from creating a session, so a request without one gets a
        // null nonce.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return (String)session.getAttribute(XSS_NONCE_SESSION_ATTRIBUTE);
    }

    private HttpServletRequest getRequest() {
        // The holder is empty off a request-bound thread, and the cast assumes a servlet
        // environment, so this runs only while serving a servlet request.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
        return servletRequestAttributes.getRequest();
    }

    /**
     * getSettings dereferences themeResolver, themeSource, configuration and messages, so these
     * setters must run before it is called.
     */
    public void setThemeSource(ThemeSource themeSource) {
        this.themeSource = themeSource;
    }

    public void setThemeResolver(ThemeResolver themeResolver) {
        this.themeResolver = themeResolver;
    }

    public void setJavascriptOptions(Map<String, Object> javascriptOptions) {
        this.javascriptOptions = javascriptOptions;
    }

    public void setUserLocalesList(List<Locale> userLocalesList) {
        this.userLocalesList = userLocalesList;
    }

    private Map<String, String> getLocaleSettings() {
        Map<String, String> settings = new HashMap<>();
        Locale locale = LocaleContextHolder.getLocale();
        // Separators come from the JDK's per-locale data; for example, Locale.GERMANY gives ","
        // for decimals and "." for grouping.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        String decimalSeparator = Character.toString(decimalFormatSymbols.getDecimalSeparator());
        String groupingSeparator = Character.toString(decimalFormatSymbols.getGroupingSeparator());
        settings.put(LOCALE, locale.toString());
        settings.put(DECIMAL_SEPARATOR, decimalSeparator);
        settings.put(GROUPING_SEPARATOR, groupingSeparator);
        // The separator text is looked up by the key that the configuration supplies, and falls
        // back to a single space when no message exists; the date and time patterns below are read
        // without passing the locale.
        settings.put(TIMESTAMP_SEPARATOR, messages.getMessage(configuration.getCalendarDatetimeSeparatorKey(), null, " ", locale));
        settings.put(DATE_FORMAT, configuration.getCalendarDatePattern());
        settings.put(TIME_FORMAT, configuration.getCalendarTimePattern());
        return settings;
    }

    public void setConfiguration(MessagesCalendarFormatProvider configuration) {
        this.configuration = configuration;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }
}
