/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientQueryResultData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

/**
 * A page of query results with the paging used and the total counts.
 *
 * @param <T> the concrete result type, returned by the fluent setters
 * @param <D> the dataset type
 * @param <C> the count type (one count, or one per axis)
 */
public abstract class ClientQueryResultData<T extends ClientQueryResultData<T, D, C>, D, C> {
    private D dataset;
    private C totalCounts;
    private ClientQueryParams queryParams;
    private boolean truncated;

    protected ClientQueryResultData() {
    }

    protected ClientQueryResultData(D dataset) {
        this.dataset = dataset;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public D getDataset() {
        return dataset;
    }

    public T setDataset(D dataset) {
        this.dataset = dataset;
        return self();
    }

    public C getTotalCounts() {
        return totalCounts;
    }

    public T setTotalCounts(C totalCounts) {
        this.totalCounts = totalCounts;
        return self();
    }

    public ClientQueryParams getQueryParams() {
        return queryParams;
    }

    public T setQueryParams(ClientQueryParams queryParams) {
        this.queryParams = queryParams;
        return self();
    }

    public boolean isTruncated() {
        return truncated;
    }

    public T setTruncated(boolean truncated) {
        this.truncated = truncated;
        return self();
    }
}
