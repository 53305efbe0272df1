package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;

import java.util.List;

/**
 * Service for submitting query executions.
 */
public interface QueryExecutionManager {

    /**
     * Executes the requested query execution (either synchronously or asynchronously) and return its state.
     * @param request a query execution request.
     * @return a representation of the state of the execution.
     */
    <T extends AbstractExecution> T execute(T request);

    /**
     * Returns the current state of a query execution previously executed
     * @param executionId the execution ID
     * @return the state of the execution.
     */
    AbstractExecution getExecution(String executionId);

    /**
     * Provides list of {@link AbstractExecution} related to current user. If there are none such executions
     * returned list will be empty.
     *
     * @return list of {@link AbstractExecution} related to current user.
     */
    List<AbstractExecution> getExecutions();

    /**
     * Cancels an execution previously submitted. If the execution has been terminated
     * (finished or cancelled) the function has no effect.
     *
     * @param executionId the execution ID
     */
    void cancel(String executionId);

}
