package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dimengine.CategorizerByTypeEnum;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Gives the formatters of crosstab categories: the ISO form exchanged with clients and the
 * localized form shown in views. The ISO pattern of a categorizer is the shape of its buckets.
 */
public class CategorizationFormatFactory {

    private static final String TIMEZONE_SUFFIX = "ZZ";

    private ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver;

    /**
     * @return the ISO pattern of the categorizer's categories, with the zone offset for date and
     * time buckets; null for categorizers that keep values as they are
     */
    public static String getPattern(String categorizerName) {
        String pattern = getPatternWithoutTimezone(categorizerName);
        if (pattern != null && CategorizerByTypeEnum.isCategorizerTypeOf(categorizerName, CategorizerByTypeEnum.Type.DATE_TIME)) {
            return pattern + TIMEZONE_SUFFIX;
        }
        return pattern;
    }

    public static String getPatternWithoutTimezone(String categorizerName) {
        CategorizerByTypeEnum c = CategorizerByTypeEnum.fromName(categorizerName);
        if (c == null) {
            return null;
        }
        switch (c) {
            case year: return "yyyy";
            case quarter:
            case month: return "yyyy-MM";
            case day: return "yyyy-MM-dd";
            case hour:
            case minute:
            case second: return "yyyy-MM-dd'T'HH:mm:ss";
            default: return "HH:mm:ss";
        }
    }

    public IsoCategorizationFormatter getIsoCategorizationFormatter() {
        return getIsoCategorizationFormatter(TimeZone.getDefault());
    }

    public IsoCategorizationFormatter getIsoCategorizationFormatter(TimeZone timeZone) {
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        return new IsoCategorizationFormatter(new IsoFormatFactory(clientTimezoneFormattingRulesResolver, zone, true), zone);
    }

    public AdhocCategorizationFormatter getAdhocCategorizationFormatter(Locale locale, TimeZone timeZone) {
        return new AdhocCategorizationFormatter(locale, timeZone == null ? TimeZone.getDefault() : timeZone);
    }

    public ClientTimezoneFormattingRulesResolver getClientTimezoneFormattingRulesResolver() {
        return clientTimezoneFormattingRulesResolver;
    }

    public void setClientTimezoneFormattingRulesResolver(ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver) {
        this.clientTimezoneFormattingRulesResolver = clientTimezoneFormattingRulesResolver;
    }
}
