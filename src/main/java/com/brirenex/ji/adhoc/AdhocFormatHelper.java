/*
 * Static helpers that format values for ad hoc output and build pie chart labels. Formatting goes
 * to the formatting service singleton, and formatValueAsNumber formats a value and then parses the
 * text back into a Number.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.ji.adhoc.service.AdHocFormattingServiceImpl;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

public class AdhocFormatHelper {

    /**
     * The formatted text is read back with the mask's number format (the locale's without a mask), so
     * a formatted "1,234.5", or "1.234,5" in a locale with a decimal comma, gives 1234.5. Text that
     * does not parse yields 0.
     */
    public static Number formatValueAsNumber(Object value, String mask, String type, Locale locale, TimeZone tz) {
        try {
            NumberFormat format = DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
            return (format != null ? format : NumberFormat.getNumberInstance(locale)).parse(formatValue(value, mask, type, locale, tz));
        } catch (NumberFormatException | ParseException ex) {
            // The fallback is the Integer 0, so callers cannot tell it from a real zero.
            return 0;
        }
    }

    public static String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz) {
        return AdHocFormattingServiceImpl.getInstance().formatValue(value, mask, type, locale, tz);
    }

    /**
     * A legend shows only the measure, empty when null; otherwise a Date group is formatted with
     * the mask, locale and zone, and any other non-null group uses toString, as in "East = 12". A
     * null group outside a legend gives an empty label.
     */
    public static String buildPieLabel(Object groupExpr, Object measureExpr, boolean legend, String mask, Locale locale, TimeZone timeZone) {
        String returnValue = "";
        if (legend){
            returnValue = (measureExpr == null ? "" : measureExpr.toString());
            return returnValue;
        }

        if (groupExpr instanceof Date){
            DateFormat format = DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, timeZone);
            returnValue = format.format(groupExpr) + " = " + measureExpr;
            return returnValue;
        }

        if (groupExpr != null)
            returnValue = groupExpr.toString() + " = " + measureExpr;

        return returnValue;
    }

    /**
     * String concatenation renders null as "null", so a legend with a null measure reads "null"
     * here but is empty in the overload above.
     */
    public static String buildPieLabel(Object groupExpr, Object measureExpr, boolean legend) {
        return legend ? ("" + measureExpr) : (groupExpr + " = " + measureExpr);
    }
}
