/*
 * Paging contract: getPage returns a page for given offsets and sizes per axis, getSizes returns
 * totals per axis, and isTruncated reports cut-off results.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.PagedDataSet;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

public interface ResultPager<PagedDataset extends PagedDataSet> {
    PagedDataset getPage(int[] offsets, int[] pageSizes) throws PagingException;

    int[] getSizes();

    AppQuery getQuery();

    LinkedQuery getLinkedQuery();

    boolean isTruncated();
}
