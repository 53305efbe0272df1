/*
 * Pages over a flattened working dataset. The row count is found by walking the whole iterator
 * once, and each page is cut by the dataset's own getPage using the checked offset and size.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.ji.adhoc.strategy.FlattenedWorkingDataSet;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

public class FlattenedQueryResultPager
    extends BaseFlatQueryResultPager<FlattenedWorkingDataSet, FlattenedWorkingDataSet> {

    public FlattenedQueryResultPager(LinkedQuery linkedQuery, FlattenedWorkingDataSet data) {
        super(linkedQuery, data);
    }

    @Override
    protected FlattenedWorkingDataSet getPagedDataSet(int[] offsets, int[] pageSizes) throws PagingException {
        // Both arrays have a single entry here, as the flat checks guarantee.
        return data.getPage(offsets[0], pageSizes[0]);
    }

    @Override
    protected void computeMaxSizes() throws PagingException {
        DataSetIterator it = data.getIterator();
        // Runs once per pager, because getSizes caches the result in sizes.
        sizes = computeMaxSizes(it);
    }

    @Override
    public boolean isTruncated() {
        WorkingDataSet mainDataset = data.getWorkingDataSet();
        // Reports truncation when the working set hit its row limit or holds fewer rows than the
        // full count, for example 1000 of 5000 rows.
        return mainDataset.isRowLimitExceeded() || (mainDataset.getRowCount() < mainDataset.getFullRowCount());
    }

    private int[] computeMaxSizes(DataSetIterator it) {
        int count = 0;
        try {
            while (it.next()) {
                count ++;
            }
        }
        catch (DataSetException e) {
            // A read failure is rethrown unchecked, so it surfaces from getSizes or getPage rather
            // than as a PagingException.
            throw new RuntimeException(e);
        }
        return new int[] { count };
    }
}
