/*
 * Converts time and date-time path values that carry a numeric zone offset into the client's time
 * zone and leaves every other value unchanged. The offset-bearing string is parsed, shifted by the
 * time-zone transformer, and reformatted with the categorizer's pattern minus its zone part.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dimengine.CategorizerByTypeEnum;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

public class ClientTimeZoneOffsetPathConverter implements PathConverter {
    /**
     * Matches at least one character, then three digits, a sign and four digits anywhere in the
     * value, such as milliseconds followed by an offset like .123+0200.
     */
    private static Pattern TIMEZONE_OFFSET_PATTERN = Pattern.compile(".+\\d{3}(-|\\+)\\d{4}");
    private TimeZoneTransformer timeZoneTransformer;

    public ClientTimeZoneOffsetPathConverter(TimeZoneTransformer timeZoneTransformer) {
        this.timeZoneTransformer = timeZoneTransformer;
    }

    @Override
    public String apply(String pathElement, String categorizerName) {
        if (CategorizerByTypeEnum.isTimeAndDateTimeCategorizer(categorizerName)
                && pathElement != null
                && isPathContainsTimeZoneOffset(pathElement)) {
            return applyTimeZoneOffset(pathElement, categorizerName);
        }

        return pathElement;
    }

    private boolean isPathContainsTimeZoneOffset(String pathElement) {
        return TIMEZONE_OFFSET_PATTERN.matcher(pathElement).find();
    }

    private String applyTimeZoneOffset(String pathElement, String categorizerName) {
        String pattern = CategorizationFormatFactory.getPatternWithoutTimezone(categorizerName);
        try {
            // The full date-time pattern is tried first, then the time-only one; a value matching
            // neither raises IllegalArgumentException instead of being passed through.
            Date pathDate = DateUtils.parseDate(pathElement, new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "HH:mm:ss.SSSZ"});
            pathDate = timeZoneTransformer.toClientTimezone(new Timestamp(pathDate.getTime()));
            return new SimpleDateFormat(pattern).format(pathDate);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
