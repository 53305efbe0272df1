package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.ji.adhoc_engine.execution.request.ProvidedQueryExecution;
import com.brirenex.ji.adhoc_engine.execution.request.QueryExecution;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Executes {@link AppQuery}
 *
 * @param <Result> which query executor uses to process queries
 */
public interface QueryExecutor<Result> {

    /**
     * Executes the query
     *
     * @param execution specification.
     * @return the result of the query execution.
     */
    Result executeQuery(QueryExecution execution) throws Exception;

    /**
     * Executes the provided query
     *
     * @param execution specification.
     * @param outputLocale  specification.
     * @param tz specification.
     *
     * @return the result of the provided query execution.
     */
    Result executeProvidedQuery(final ProvidedQueryExecution execution, final Locale outputLocale, final TimeZone tz) throws Exception;

}
