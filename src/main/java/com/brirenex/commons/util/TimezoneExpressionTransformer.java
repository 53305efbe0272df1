/*
 * Rewrites literals in an expression tree. Timestamp and time values read in one provider's zone
 * are shifted into another provider's zone, and every other literal goes to the parent
 * transformer. For each literal, both zones are resolved from the literal's own value, so a
 * ValueTimeZoneProvider can choose a zone per value. The shifted value is wrapped in a new literal
 * whose millisecond precision matches that of the original literal class.
 */
package com.brirenex.commons.util;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.FormattableLiteral;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.TimeLiteral;
import com.brirenex.commons.dataset.expr.TimeWithMillisecondLiteral;
import com.brirenex.commons.dataset.expr.TimestampLiteral;
import com.brirenex.commons.dataset.expr.TimestampWithMillisecondLiteral;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;
import com.brirenex.jasperserver.api.common.util.TimeZoneProvider;
import com.brirenex.jasperserver.api.common.util.ValueTimeZoneProvider;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shifts timestamp and time literals from the time zone of one provider
 * to the time zone of another.
 */
public class TimezoneExpressionTransformer extends ExpressionTransformerImpl {

    /**
     * Zone that the incoming literal values are read in; the target zone comes from
     * toTimeZoneProvider.
     */
    private TimeZoneProvider fromTimeZoneProvider;
    private TimeZoneProvider toTimeZoneProvider;

    public TimezoneExpressionTransformer(ExpressionEvaluator evaluator, TimeZoneProvider fromTimeZoneProvider, TimeZoneProvider toTimeZoneProvider) {
        super(evaluator);
        this.fromTimeZoneProvider = fromTimeZoneProvider;
        this.toTimeZoneProvider = toTimeZoneProvider;
    }

    @Override
    protected Expression get(Literal literal) {
        // Both zones are looked up before the type check, even for literals that end up with the
        // parent unchanged.
        TimeZone toTimeZone = getDateTimeZone(toTimeZoneProvider, literal.getValue());
        TimeZone fromTimeZone = getDateTimeZone(fromTimeZoneProvider, literal.getValue());
        if (ObjectType.TIMESTAMP.equals(literal.getObjectType())) {
            java.sql.Timestamp timestamp = (Timestamp) literal.getValue();
            // The shift returns a java.util.Date, so its epoch milliseconds are wrapped back into
            // a Timestamp.
            java.util.Date shiftedDateTime = TimeZoneTransformer.transformDateToTimeZone(timestamp, fromTimeZone, toTimeZone);
            // The rebuilt timestamp literal carries a null time zone, and the original literal's
            // class decides whether millisecond precision is kept.
            return createTimestampLiteral(new Timestamp(shiftedDateTime.getTime()), null, literal.getClass());
        } else if (ObjectType.TIME.equals(literal.getObjectType())) {
            java.sql.Time time = (Time) literal.getValue();
            java.util.Date shiftedDateTime = TimeZoneTransformer.transformTimeToTimeZone(time, fromTimeZone, toTimeZone);
            return createTimeLiteral(new Time(shiftedDateTime.getTime()), literal.getClass());
        } else {
            // Literals that are neither timestamps nor times are left to the parent transformer.
            return super.get(literal);
        }
    }

    private TimeZone getDateTimeZone(TimeZoneProvider tzp, Object value) {
        // A value-aware provider chooses the zone from the value; a plain provider always returns
        // its single zone.
        return tzp instanceof ValueTimeZoneProvider ? ((ValueTimeZoneProvider) tzp).getTimeZone(value) : tzp.getTimeZone();
    }

    private TimestampLiteral createTimestampLiteral(Timestamp ts, TimeZone timeZone, Class<?> clazz) {
        // Subclasses of TimestampWithMillisecondLiteral also get the millisecond variant, since
        // isAssignableFrom matches them too.
        return TimestampWithMillisecondLiteral.class.isAssignableFrom(clazz) ?
                new TimestampWithMillisecondLiteral(ts, timeZone) :
                new TimestampLiteral(ts, timeZone);
    }

    private FormattableLiteral createTimeLiteral(Time ts, Class<?> clazz) {
        return TimeWithMillisecondLiteral.class.isAssignableFrom(clazz) ?
                new TimeWithMillisecondLiteral(ts) :
                new TimeLiteral(ts);
    }
}
