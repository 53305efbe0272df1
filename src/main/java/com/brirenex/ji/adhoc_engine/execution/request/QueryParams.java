package com.brirenex.ji.adhoc_engine.execution.request;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Paging of a query execution: per axis, the offset of the first row or member and the page size.
 * Either array may be null when the request gives none.
 */
public class QueryParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private int[] offset;
    private int[] pageSize;

    public int[] getOffset() {
        return offset;
    }

    public QueryParams setOffset(int[] offset) {
        this.offset = offset;
        return this;
    }

    public int[] getPageSize() {
        return pageSize;
    }

    public QueryParams setPageSize(int[] pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryParams that = (QueryParams) o;
        return Arrays.equals(offset, that.offset) && Arrays.equals(pageSize, that.pageSize);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(offset) + Arrays.hashCode(pageSize);
    }

    @Override
    public String toString() {
        return "QueryParams{offset=" + Arrays.toString(offset) + ", pageSize=" + Arrays.toString(pageSize) + "}";
    }
}
