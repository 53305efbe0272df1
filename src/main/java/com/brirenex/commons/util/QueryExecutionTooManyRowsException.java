package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.JSException;

/**
 * A query returned more rows than the configured limit; the limit is the message argument.
 */
public class QueryExecutionTooManyRowsException extends JSException {

    public static final String MESSAGE_KEY = "jsexception.QueryExecutionTooManyRowsException";

    private final int maxRows;

    public QueryExecutionTooManyRowsException(int maxRows) {
        super(MESSAGE_KEY, new Object[]{maxRows});
        this.maxRows = maxRows;
    }

    public int getMaxRows() {
        return maxRows;
    }
}
