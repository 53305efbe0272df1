/*
 * Maps a plain Java value onto the matching client literal DTO. Checks run in a fixed sequence and
 * the first match wins, and null becomes ClientNull. A value not covered by a dedicated branch is
 * looked up by its class alias among the client literal types, and an IllegalArgumentException
 * follows when that lookup gives no instance.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientDate;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientLiteralType;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientNull;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientNumber;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientRelativeDateRange;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientRelativeTimestampRange;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientTime;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientTimestamp;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;

import java.sql.Time;
import java.sql.Timestamp;

import net.sf.jasperreports.types.date.FixedDate;
import net.sf.jasperreports.types.date.FixedTimestamp;
import net.sf.jasperreports.types.date.RelativeDateRange;
import net.sf.jasperreports.types.date.RelativeTimestampRange;

public class ClientLiteralFactory {
    public static ClientLiteral createLiteral(Object value) {
        if (value == null) {
            return new ClientNull();
        }
        // Relative timestamp ranges are tested before relative date ranges, so a value that is
        // both becomes a timestamp range.
        if (value instanceof RelativeTimestampRange) {
            return new ClientRelativeTimestampRange(((RelativeDateRange) value).getExpression());
        }
        if (value instanceof RelativeDateRange) {
            return new ClientRelativeDateRange(((RelativeDateRange) value).getExpression());
        }
        if (value instanceof FixedTimestamp) {
            // A fixed timestamp is reduced to its start, which then takes the Timestamp path
            // below.
            return convert(((FixedTimestamp) value).getStart());
        }
        if (value instanceof Timestamp) {
            return convert((Timestamp) value);
        }
        if (value instanceof Time) {
            return convert((Time) value);
        }
        if (value instanceof FixedDate) {
            // A fixed date is likewise reduced to its start.
            return new ClientDate(((FixedDate) value).getStart());
        }
        if (value instanceof User) {
            // A user is represented by its username, which re-enters this method and is converted
            // according to that value's own type.
            return createLiteral(((User) value).getUsername());
        }
        if (value instanceof Number) {
            return new ClientNumber((Number) value);
        }
        // Fallback: the class name is turned into an alias, and the literal type found for that
        // alias supplies an instance that receives the raw value.
        String alias = JavaAliasConverter.toAlias(value.getClass().getName());
        ClientLiteral result = ClientLiteralType.fromString(alias).getLiteralInstance();
        if (result != null) {
            result.setValue(value);
            return result;
        }

        // Reached when the alias's literal type gives no instance.
        throw new IllegalArgumentException("Invalid parameter type provided " + value.getClass().getName());
    }

    private static ClientTimestamp convert(Timestamp value) {
        return new ClientTimestamp(value);
    }

    private static ClientTime convert(Time value) {
        return new ClientTime(value);
    }
}
