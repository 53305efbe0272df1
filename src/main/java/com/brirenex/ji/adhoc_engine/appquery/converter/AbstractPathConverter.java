/*
 * Rewrites a single path value whose categorizer is a date, date-time or time type, and returns
 * all other values as given. apply parses the string through the subclass's stringToDate, then
 * sends plain dates to the subclass's dateTransformer, while times and timestamps go through
 * timezoneTransformer and the shared ISO categorization formatter. Subclasses supply the parsing,
 * date formatting and time-zone steps.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dimengine.CategorizerByTypeEnum;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.brirenex.commons.dimengine.CategorizerByTypeEnum.Type.DATE;
import static com.brirenex.commons.dimengine.CategorizerByTypeEnum.Type.DATE_TIME;
import static com.brirenex.commons.dimengine.CategorizerByTypeEnum.Type.TIME;
import static com.brirenex.commons.dimengine.CategorizerByTypeEnum.isCategorizerTypeOf;

public abstract class AbstractPathConverter implements PathConverter {
    protected CategorizationFormatFactory categorizationFormatFactory;
    protected TimeZoneTransformer timeZoneTransformer;

    public AbstractPathConverter(TimeZoneTransformer timeZoneTransformer,
                                 CategorizationFormatFactory categorizationFormatFactory) {
        this.timeZoneTransformer = timeZoneTransformer;
        this.categorizationFormatFactory = categorizationFormatFactory;
    }

    @Override
    public String apply(String value, String categorizerName) {
        if(!CategorizerByTypeEnum.isCategorizerTypeOf(categorizerName,
                DATE, DATE_TIME, TIME)) {
            return value;
        }

        Date date;

        try {
            date = stringToDate(value, categorizerName);
        } catch (Exception e) {
            return value;
        }

        if (CategorizerByTypeEnum.isCategorizerTypeOf(categorizerName, DATE)) {
            return dateTransformer(date, categorizerName);
        } else {
            return timeAndTimestampTransformer(date, categorizerName);
        }
    }

    private String timeAndTimestampTransformer(Date date, String categorizerName) {
        // The same millisecond instant is rewrapped as the java.sql subtype that matches the
        // categorizer: Time for TIME, Timestamp for DATE_TIME.
        date = isCategorizerTypeOf(categorizerName, TIME) ?
                new Time(date.getTime()) : new Timestamp(date.getTime());

        String pattern = CategorizationFormatFactory.getPatternWithoutTimezone(categorizerName);

        return categorizationFormatFactory.getIsoCategorizationFormatter().format(timezoneTransformer(date), pattern);
    }

    /**
     * A fresh SimpleDateFormat per call is never shared, since that class keeps mutable parsing
     * state; the US locale keeps month and day names independent of the server's default locale.
     */
    protected DateFormat getDefaultFormatter(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    protected abstract Date stringToDate(String value, String categorizerName) throws Exception;

    protected abstract String dateTransformer(Date date, String categorizerName);

    protected abstract Date timezoneTransformer(Date date);
}
