/*
 * Static helpers for ad hoc reports. They compute percentages with a zero-total guard and
 * normalize any Number to BigDecimal. Default masks, messages and value formatting are delegated
 * to the AdhocEngineServiceImpl singleton.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdhocReportUtils {

	private static final Log log = LogFactory.getLog(AdhocReportUtils.class);
	
	/**
	 * Both arguments are converted with doubleValue, and the result is boxed from the primitive
	 * overload.
	 */
	public static Double calculatePercentage(Number value, Number total) {
		return calculatePercentage(value.doubleValue(), total.doubleValue());
	}
	
	public static double calculatePercentage(double value, double total) {
		// A zero total yields 0 instead of Infinity or NaN. For example, value 25 with total 200
		// gives 12.5.
		return (total == 0) ? 0d : 100d * value / total;
	}
	
	/**
	 * Returns null for null or non-Number input. Integral wrappers go through longValue, and
	 * Double and Float through BigDecimal.valueOf, so 0.1d becomes 0.1.
	 */
	public static Number asGenericNumber(Object value) {
		if (value == null) {
			return null;
		}
		if (!(value instanceof Number)) {
			return null;
		}
		if (value instanceof Integer || value instanceof Long 
				|| value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number)value).longValue());
		} else if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number)value).doubleValue());
		} else if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof BigInteger) {
			return new BigDecimal( (BigInteger) value);
		} else {
			// Other Number subclasses are parsed from their toString text. If that text is not a
			// valid decimal, the value falls back to doubleValue.
			try {
				return new BigDecimal(value.toString());
			} catch (NumberFormatException ignored) {
				return BigDecimal.valueOf(((Number)value).doubleValue());
			}
		}
	}
	
	/**
	 * The mask depends on the Java type name, locale and time zone, and is chosen by the engine
	 * service.
	 */
	public static String getDefaultMask(String javaType, Locale loc, TimeZone timeZone) {
		return AdhocEngineServiceImpl.getInstance().getDefaultMask(javaType, loc, timeZone );
	}
	public static String getMessage(String code, Object[] args, Locale locale) {
		return AdhocEngineServiceImpl.getInstance().getMessages().getMessage(code, args, locale);
	}
	
	public static String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz) {
		return AdhocEngineServiceImpl.getInstance().formatValue(value, mask, type, locale, tz);
	}
}
