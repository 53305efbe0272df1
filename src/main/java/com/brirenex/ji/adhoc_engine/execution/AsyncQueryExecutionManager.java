/*
 * Runs query executions in the background and keeps them for later lookup and cancellation by id.
 * execute marks an execution queued, submits a task to the injected executor service, attaches the
 * returned Future and stores the execution. The task sets the status to execution, runs either a
 * provided query with the current locale and time zone or a plain query, and records the result or
 * the exception on the execution object itself. cancel interrupts a still-running task and then
 * removes the execution from storage.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.dto.executions.ExecutionStatus;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;
import com.brirenex.ji.adhoc_engine.execution.request.ProvidedQueryExecution;
import com.brirenex.ji.adhoc_engine.execution.request.QueryExecution;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component(value = "queryExecutionManager")
public class AsyncQueryExecutionManager implements QueryExecutionManager {

    private static final Log log = LogFactory.getLog(AsyncQueryExecutionManager.class);

    @Resource(name = "queryExecutionsStorage")
    private QueryExecutionsStorage executionStorage;

    @Resource(name = "appQueryExecutor")
    private QueryExecutor<AppQueryResult> queryExecutor;

    @Resource(name = "keepAuthAndAuditContextExecutorService")
    private ExecutorService executorService;

    @Resource(name = "beanValidator")
    protected Validator validator;


    @Override
    public <T extends AbstractExecution> T execute(T execution) {
        execution.setStatus(ExecutionStatus.queued);

        return startExecution(execution);
    }

    @Override
    public void cancel(String executionId) {
        AbstractExecution execution = executionStorage.getExecution(executionId);

        Future future = execution.getFuture();

        // Only a live Future is interrupted; a null, cancelled or finished one is left alone, but
        // the execution is removed from storage in every case.
        if(isAlive(future)) {
            future.cancel(true);
        }

        executionStorage.removeExecution(executionId);
    }

    @Override
    public AbstractExecution getExecution(String executionId) {
        return executionStorage.getExecution(executionId);
    }

    @Override
    public List<AbstractExecution> getExecutions() {
        return executionStorage.getExecutions();
    }

    private <T extends AbstractExecution> T startExecution(final T execution) {

        // Locale and time zone are read inside run on the worker thread, so they reflect the
        // caller's request only because the executor bean named above restores those thread-bound
        // values before running the task.
        Future future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                execution.setStatus(ExecutionStatus.execution);
                try {

                    AppQueryResult result;
                    if (execution instanceof ProvidedQueryExecution) {
                        result = queryExecutor.executeProvidedQuery((ProvidedQueryExecution) execution, LocaleContextHolder.getLocale(),
                                TimeZoneContextHolder.getTimeZone());
                    }
                    else {
                        result = queryExecutor.executeQuery((QueryExecution) execution);
                    }
                    execution.setResult(result);


                } catch (Exception ex) { // catch all exceptions
                    // Every exception is caught and stored on the execution, so a failure shows up
                    // through the execution object rather than only inside the Future.
                    log.warn("Exception occurred during application query execution", ex);
                    execution.setException(ex);
                }
            }
        });

        // The Future is attached and the execution stored after submission, so the task may
        // already be running or even finished by the time it becomes visible in storage.
        execution.setFuture(future);

        executionStorage.storeExecution(execution);

        return execution;
    }

    private boolean isAlive(Future future) {
        // A task counts as alive only when a Future exists and is neither cancelled nor done.
        return future != null && !future.isCancelled() && !future.isDone();
    }
}
