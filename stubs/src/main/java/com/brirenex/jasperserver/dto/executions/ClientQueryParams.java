/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientQueryParams,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

/**
 * Paging of a query result: offset and page size per axis.
 */
public class ClientQueryParams {
    private int[] offset;
    private int[] pageSize;

    public int[] getOffset() {
        return offset;
    }

    public ClientQueryParams setOffset(int[] offset) {
        this.offset = offset;
        return this;
    }

    public int[] getPageSize() {
        return pageSize;
    }

    public ClientQueryParams setPageSize(int[] pageSize) {
        this.pageSize = pageSize;
        return this;
    }
}
