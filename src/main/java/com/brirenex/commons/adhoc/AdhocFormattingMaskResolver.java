package com.brirenex.commons.adhoc;

import java.util.Locale;

/**
 * Gives the format masks of field values: the default mask of a Java type in a locale, and the
 * id under which a localized mask is known.
 */
public interface AdhocFormattingMaskResolver {

    /**
     * The default mask for values of the Java type, or null when the type has none.
     */
    public String getDefaultMask(String javaType, Locale locale);

    /**
     * The id of the mask whose localized form is given, or null when no mask of the type has it.
     */
    public String getMaskIdByLocalizedMask(String javaType, String localizedMask, Locale locale);
}
