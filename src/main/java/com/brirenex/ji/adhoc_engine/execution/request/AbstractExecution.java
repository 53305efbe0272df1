/*
 * Holds the state of one query run: its data source, params, time zone, status, and result or
 * failure, plus the Future of the background work. Setters return this cast to T so subclasses can
 * chain calls with their own type. Status changes go through synchronized setters: setResult marks
 * the run ready and setException marks it failed. getResult blocks on the future before reading
 * the result, and records cancellation or any other failure as the exception.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.executions.ExecutionStatus;
import com.brirenex.ji.adhoc_engine.execution.AppQueryResult;
import com.brirenex.ji.adhoc_engine.execution.QueryExecutionCanceledException;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public class AbstractExecution<T extends AbstractExecution<T>> implements Serializable {
    /**
     * Starts as a random UUID; setId can replace it.
     */
    private String id = UUID.randomUUID().toString();
    private ResourceReference dataSource;
    private QueryParams params;
    private TimeZone timeZone;

    private ExecutionStatus status;
    private Date createDate = new Date();
    private Exception exception;

    private AppQueryResult result;
    /**
     * Marked transient, so it is not serialized with the rest of the execution.
     */
    private transient Future future;
    private String inMemoryDataSourceType;

    public ResourceReference getDataSource() {
        return dataSource;
    }

    public T setDataSource(ResourceReference dataSource) {
        this.dataSource = dataSource;
        // Unchecked cast, correct only when T is the concrete class of this object; the same holds
        // for every setter below.
        return (T) this;
    }

    public QueryParams getParams() {
        return params;
    }

    public T setParams(QueryParams params) {
        this.params = params;
        return (T) this;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public T setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return (T) this;
    }

    public String getId() {
        return id;
    }

    public T setId(String id) {
        this.id = id;
        return (T) this;
    }

    public synchronized ExecutionStatus getStatus() {
        return status;
    }

    public synchronized T setStatus(ExecutionStatus status) {
        this.status = status;
        return (T) this;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public T setCreateDate(Date createDate) {
        this.createDate = createDate;
        return (T) this;
    }

    public Exception getException() {
        return exception;
    }

    public synchronized T setException(Exception exception) {
        this.exception = exception;
        this.status = ExecutionStatus.failed;
        return (T) this;
    }

    public AppQueryResult getResult() {
        try {
            // Blocks until the work ends; its return value is ignored and the result is read from
            // the field.
            future.get();
        } catch (CancellationException e) {
            // Cancellation is recorded as a QueryExecutionCanceledException carrying this
            // execution's id, and status becomes failed.
            setException(new QueryExecutionCanceledException(id));
        } catch (Exception e) {
            // Any other exception is stored as-is and status becomes failed; the method still
            // returns whatever result field is set, which may be null.
            setException(e);
        }
        return result;
    }

    public synchronized T setResult(AppQueryResult result) {
        // Setting a result always moves status to ready, in one locked step.
        this.status = ExecutionStatus.ready;
        this.result = result;
        return (T) this;
    }

    public Future getFuture() {
        return future;
    }

    public synchronized T setFuture(Future future) {
        this.future = future;
        return (T) this;
    }

    public String getInMemoryDataSourceType() {
        return inMemoryDataSourceType;
    }

    public synchronized T setInMemoryDataSourceType(String inMemoryDataSourceType) {
        this.inMemoryDataSourceType = inMemoryDataSourceType;
        return (T) this;
    }

}
