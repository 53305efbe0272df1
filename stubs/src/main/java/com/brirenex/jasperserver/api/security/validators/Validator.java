/*
 * Stand-in for com.brirenex.jasperserver.api.security.validators.Validator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.security.validators;

import com.brirenex.jasperserver.api.JSException;

import java.util.regex.Pattern;

public class Validator {

    private static final Pattern QUERY_START = Pattern.compile("^[\\s(]*(select|with)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Accepts only a query: a SELECT (or WITH ... SELECT) statement.
     */
    public static void validateSQL(String sql) {
        if (sql == null || !QUERY_START.matcher(sql).matches()) {
            throw new JSException("Only SELECT queries are allowed: " + sql);
        }
    }
}
