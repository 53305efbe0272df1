/*
 * Pager over a fixed map that does no real paging. Each page request returns the whole map wrapped
 * in a new ValuesPagedDataSet, and it reports no query, no linked query and no truncation.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.ji.adhoc_engine.execution.paging.PagingException;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.Map;

public class ValuesResultPager implements ResultPager<ValuesPagedDataSet> {
    private final Map values;

    public ValuesResultPager(Map values) {
        this.values = values;
    }

    @Override
    public ValuesPagedDataSet getPage(int[] offsets, int[] limits) throws PagingException {
        return new ValuesPagedDataSet(values);
    }

    @Override
    public int[] getSizes() {
        // Returns an empty array rather than null, so callers can read its length.
        return new int[0];
    }

    @Override
    public AppQuery getQuery() {
        return null;
    }

    @Override
    public LinkedQuery getLinkedQuery() {
        return null;
    }

    @Override
    public boolean isTruncated() {
        return false;
    }
}
