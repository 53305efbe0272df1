/*
 * Serves pages of a flattened dataset of unrolled dimension rows, clipping each page so it does
 * not run past the query's row limit. The row count for the single dimension comes from walking
 * the dataset's iterator, while truncation is judged from the separate main working dataset.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSet;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

/**
 * unrolledMultiDimensionQuery uses flattened Rows
 */
public class UnrolledMultiDimensionQueryResultPager extends BaseFlatQueryResultPager<UnrolledDimensionDataSet,UnrolledDimensionDataSet> {
    WorkingDataSet mainDataset;
    /**
     * A value of -1 means no limit; it stays -1 when the linked query or its app query is null.
     */
    Integer queryLimit = -1;
    public UnrolledMultiDimensionQueryResultPager(LinkedQuery linkedQuery, WorkingDataSet originalWorkingDataSet, UnrolledDimensionDataSet data) {
        super(linkedQuery, data);
        if (linkedQuery != null && linkedQuery.getAppQuery() != null)
        queryLimit = linkedQuery.getAppQuery().getLimit();
        mainDataset = originalWorkingDataSet;
    }

    @Override
    protected UnrolledDimensionDataSet getPagedDataSet(int[] offsets, int[] pageSizes) throws PagingException {
        int offset = offsets[0] == -1 ? 0 : offsets[0] ;
        int pageSize = pageSizes[0];
        if (queryLimit != null && queryLimit != -1) {
            // A page is clipped when it would cross the limit or has size -1; e.g. limit 100,
            // offset 90, size 20 (or -1) gives 10.
            if (pageSize > -1 && (offset + pageSize > queryLimit) || (pageSize == -1))
                pageSize = queryLimit - offset;
        }
        return data.getPage(offsets[0],pageSize);
    }

    @Override
    protected void computeMaxSizes() throws PagingException {
        DataSetIterator it = data.getIterator();
        sizes = computeMaxSizes(it);

    }

    @Override
    public boolean isTruncated() {
        // Truncated when the row limit was hit or fewer rows were loaded than the full count.
        return mainDataset.isRowLimitExceeded() || mainDataset.getRowCount() < mainDataset.getFullRowCount();
    }

    /**
     * Counts rows by iterating to the end, returning a one-element array for the single dimension.
     */
    private int[] computeMaxSizes(DataSetIterator it) {
        int count = 0;
        try {
            while (it.next()) {
                count++;
            }
        } catch (DataSetException e) {
            throw new RuntimeException(e);
        }
        return new int[] {count};
    }
}
