/*
 * Checks the formatting service's INTEGER mask list and formatting of a value with a null mask. It
 * also checks integer-to-decimal mask conversion and that the static helper reads formatted values
 * back as numbers in US and German locales.
 */
package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;

import com.brirenex.commons.adhoc.PresentationMask;
import com.brirenex.commons.dataset.expr.TypeUtil.DisplayType;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocFormatHelper;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The value masks of the program's formatting service: listed per display type with their examples, the first one
 * used when a value has no mask, and an integer mask carried over to its decimal counterpart.
 */
public class AdHocFormattingServiceTest {

    @Test
    public void masksComeFromTheCatalogAndTheFirstIsTheDefault() throws Exception {
        AdHocFormattingServiceImpl formatting = AdhocContext.get().getBean("adHocFormattingService", AdHocFormattingServiceImpl.class);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        PresentationMask first = formatting.getMaskMap(Locale.US, utc).get(DisplayType.INTEGER).iterator().next();
        assertEquals("ADH_100_MASK_int_0", first.getId());
        assertEquals("-1,235", first.getExample());
        // With a null mask, 1234 is formatted with US grouping as "1,234".
        assertEquals("1,234", formatting.formatValue(1234, null, "java.lang.Integer", Locale.US, utc));
        // Converting the integer mask "#,##0" to BigDecimal adds two decimal places: "#,##0.00".
        assertEquals("#,##0.00", formatting.getConvertedMask("java.lang.Integer", "#,##0", "java.math.BigDecimal", Locale.US));
    }

    @Test
    public void aValueFormattedWithGroupingOrADecimalCommaReadsBackAsItsNumber() throws Exception {
        // The context is started first and its result is not used; only the static helper is
        // called below.
        AdhocContext.get();
        TimeZone utc = TimeZone.getTimeZone("UTC");
        assertEquals(1234.5, AdhocFormatHelper.formatValueAsNumber(1234.5, "#,##0.0", "java.lang.Double", Locale.US, utc).doubleValue(), 0);
        assertEquals(1234, AdhocFormatHelper.formatValueAsNumber(1234, null, "java.lang.Integer", Locale.US, utc).intValue());
        // Under the German locale, 0.5 formatted with "0.0" uses a decimal comma and must still
        // read back as 0.5.
        assertEquals(0.5, AdhocFormatHelper.formatValueAsNumber(0.5, "0.0", "java.lang.Double", Locale.GERMANY, utc).doubleValue(), 0);
    }
}
