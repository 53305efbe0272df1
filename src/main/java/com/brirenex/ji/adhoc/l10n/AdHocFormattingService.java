package com.brirenex.ji.adhoc.l10n;

import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.ji.adhoc.AdhocColumn;

import java.util.Locale;
import java.util.TimeZone;

public interface AdHocFormattingService extends AdhocFormattingMaskResolver {

	public String formatValue(Object value, String mask, String dataType, Locale locale, TimeZone timeZone);

	/**
	 * Overload of the five-argument formatValue that adds the fromBasicCellDestination flag.
	 */
	public String formatValue(Object value, String mask, String dataType, Locale locale, TimeZone timeZone, boolean fromBasicCellDestination);
	/**
	 * 
	 Returns a formatted string that will be used for labels.  Will contain the level or measure name, 
	 plus the mask if the mask was applied to the value  Ex) "Product - ALL (in $000)", "Unit Sales (Average)"
	 */
	public String formatLabel(AdhocColumn col, Locale locale);
	/**
	 * Label variant for when no AdhocColumn is at hand; the mask is passed separately so it can be
	 * appended to the label text.
	 */
	public String formatLabel(String colLabel, String colMask, String dataType, Locale locale);

	/**
	 * Matches the five-argument formatValue signature, so a single formatter can be supplied for
	 * just that overload.
	 */
	public interface ValueFormatter {

		public String formatValue(Object value, String mask, String dataType, Locale locale, TimeZone timeZone);

	}
}
