/*
 * Converts a QueryExecutionTooManyRowsException into a show-only error message under
 * EXCEPTION_KEY. The message's single argument is the configured maximum result-set row count, so
 * the user sees the limit that was exceeded.
 */
package com.brirenex.commons.semantic.util;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.war.action.UIExceptionProcessor;

import javax.annotation.Resource;

public class TooManyRowsUIExceptionProcessor implements UIExceptionProcessor<QueryExecutionTooManyRowsException> {
    public static final String EXCEPTION_KEY = "jsexception.QueryExecutionTooManyRowsException";

    /**
     * Injected by the container; getUIException reads its config on every call.
     */
    @Resource
    private SemanticLayerFactory semanticLayerFactory;

    @Override
    public JSShowOnlyErrorMessage getUIException(QueryExecutionTooManyRowsException exception) {
        return new JSShowOnlyErrorMessage(EXCEPTION_KEY,
                new Object[]{semanticLayerFactory.getConfig().getMaxResultSetRows()});
    }

}
