package com.brirenex.ji.adhoc;

import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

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
		}
		catch (NumberFormatException | ParseException ex) {
			return 0;
		}
	}

	/**
	 * Return the formatted value for the selected mask to be used on a chart
	 * label
	 *
	 * @param locale
	 *            The locale used to format the data.
	 */
	public static String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz) {
		return AdhocEngineServiceImpl.getInstance().formatValue(value, mask, type, locale, tz);
	}

	/**
	 * Method to build the label for the pie chart
	 *
	 * @param locale
	 *            The locale used to format the data.
	 */
	public static String buildPieLabel(Object groupExpr, Object measureExpr, boolean legend, String mask, Locale locale, TimeZone timeZone) {
		String returnValue = "";
		if (legend) {
			// A legend shows only the measure, and a null measure gives "".
			return measureExpr == null ? "" : measureExpr.toString();
		}

		// Dates use the mask with the given locale and zone, other values use toString, and a null
		// group gives "".
		if (groupExpr instanceof Date) {
			DateFormat format = DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, timeZone);
			returnValue = format.format(groupExpr) + " = " + measureExpr;
		}
		else if (groupExpr != null) {
			returnValue = groupExpr.toString() + " = " + measureExpr;
		}
		return returnValue;
	}

	/**
	 * Method to build the label for the pie chart
	 */
	public static String buildPieLabel(Object groupExpr, Object measureExpr, boolean legend) {
		// String concatenation renders null as "null" here, unlike the masked overload.
		if (legend) {
			return "" + measureExpr;
		}
		else {
			return groupExpr + " = " + measureExpr;
		}
	}
}
