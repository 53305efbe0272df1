package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.JSException;

/**
 * A query ran longer than the configured time limit.
 */
public class QueryExecutionTimeoutException extends JSException {

    public static final String MESSAGE_KEY = "jsexception.QueryExecutionTimeoutException";

    public QueryExecutionTimeoutException(int timeoutSeconds) {
        super(MESSAGE_KEY, new Object[]{timeoutSeconds});
    }
}
