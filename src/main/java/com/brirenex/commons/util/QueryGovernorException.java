package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.JSException;

/**
 * The in-memory engine refused a query that went over one of its limits. The message is a
 * message key; getArgs gives its arguments.
 */
public class QueryGovernorException extends JSException {

    public QueryGovernorException(String messageKey, Object[] args) {
        super(messageKey, args);
    }
}
