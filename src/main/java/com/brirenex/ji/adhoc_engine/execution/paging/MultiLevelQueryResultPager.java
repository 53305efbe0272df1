/*
 * Pages a multi-level dataset of grouped rows along a single axis, and finds its total size by
 * walking the group tree depth-first and counting the rows a page would show. Both overridden
 * hooks build a PagedWorkingDataSet over the shared data. One covers the requested window and the
 * other covers every row, for sizing. During sizing, treeTraverse reports each row to a
 * TotalsCounter. The counter adds one for a detail row only when the detail level is included, and
 * one for a group only when its level counts. subTotalsBeforeDetails goes to every paged view, so
 * sizing and paging see the same row order.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.BaseDFTMultiLevelDatasetIndexingVisitor;
import com.brirenex.commons.datarator.PagedWorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiLevelQueryResultPager extends BaseFlatQueryResultPager<WorkingDataSet, PagedWorkingDataSet> {

    /**
     * Whether subtotal rows come before their details in each paged view; set at construction and
     * passed to every PagedWorkingDataSet built here.
     */
    private boolean subTotalsBeforeDetails;

    private static final Logger log = LogManager.getLogger(MultiLevelQueryResultPager.class);

    public MultiLevelQueryResultPager(LinkedQuery linkedQuery, WorkingDataSet data, boolean subTotalsBeforeDetails) {
        super(linkedQuery, data);
        this.subTotalsBeforeDetails = subTotalsBeforeDetails;
    }

    /**
     * Defaults to placing subtotals before details.
     */
    public MultiLevelQueryResultPager(LinkedQuery linkedQuery, WorkingDataSet data) {
        this(linkedQuery, data, true);
    }

    @Override
    protected PagedWorkingDataSet getPagedDataSet(int[] offsets, int[] pageSizes) {
        // Only the first offset and page size are read, because this pager pages one axis.
        return new PagedWorkingDataSet(data, offsets[0], pageSizes[0], subTotalsBeforeDetails);
    }

    @Override
    protected void computeMaxSizes() {
        // Offset 0 with Integer.MAX_VALUE as page size gives a view over all rows, so the count
        // covers the whole result rather than one page.
        WorkingDataSet dataset = new PagedWorkingDataSet(data, 0, Integer.MAX_VALUE, subTotalsBeforeDetails);
        // The inherited sizes field gets a one-element array holding the row total.
        sizes = computeMaxSizes(dataset);
        log.info("Computed max size: "+sizes[0]);
    }

    @Override
    public boolean isTruncated() {
        // True if a row limit was hit or if fewer rows are held than the full count; for example,
        // 500 rows held out of 2000 gives true.
        return data.isRowLimitExceeded() || data.getRowCount() < data.getFullRowCount();
    }

    private int[] computeMaxSizes(WorkingDataSet workingDataSet) {
        TotalsCounter totalsCounter = new TotalsCounter(workingDataSet.isIncludeDetailLevel());
        // The first listed level belongs to the top iterator's groups, and each recursive step
        // moves down one level through getNextLevel.
        LevelDefinition rootLevel = workingDataSet.getLevelList().stream().findFirst().orElse(null);
        try {
            // With no rows the walk is skipped and the count stays 0.
            if (workingDataSet.getRowCount() > 0){
                treeTraverse(workingDataSet.getTopLevelIterator(), rootLevel, totalsCounter);
            }
        } catch (DataSetException e) {
            // The checked DataSetException is wrapped as unchecked so computeMaxSizes() can call
            // this without a throws clause.
            throw new RuntimeException(e);
        }
        // For example, 2 counted groups with 3 detail rows each, with details included, gives {8}.
        return new int[] {totalsCounter.counter.get()};
    }

    // Depth-first walk: rows with a sub-iterator are groups, the rest are details
    private void treeTraverse(DataSetIterator iterator, LevelDefinition levelDefinition,
                              VisitorFunction func) throws DataSetException{
        while(iterator.next()){
            if (iterator.getSubIterator() != null){
                // A group is reported before its children are walked, so counts build in
                // pre-order.
                func.atGroup(levelDefinition);
                treeTraverse(iterator.getSubIterator(), levelDefinition.getNextLevel(), func);
            }
            else {
                func.atDetail();
            }
        }
    }


    /**
     * Tallies the rows a paged view would hold; includeDetails is fixed when the counter is
     * created from the dataset's detail-level flag.
     */
    private class TotalsCounter implements VisitorFunction {
        private boolean includeDetails;
        private final AtomicInteger counter = new AtomicInteger(0);

        TotalsCounter(boolean includeDetails) {
            this.includeDetails = includeDetails;
        }

        @Override
        public void atDetail() {
            if (includeDetails) {
                counter.getAndIncrement();
            }
            log.info("Detail, count= "+counter.get());
        }

        @Override
        public void atGroup(LevelDefinition levelDefinition) {
            // Whether a group row counts is delegated to BaseDFTMultiLevelDatasetIndexingVisitor,
            // using the group's level and the detail flag.
            if (BaseDFTMultiLevelDatasetIndexingVisitor.isGroupMembersOnLevelCounted(levelDefinition, includeDetails)) {
                counter.getAndIncrement();
            }
            log.info("Group, count= "+counter.get());
        }
    }

    /**
     * Callbacks from treeTraverse: atGroup with the current level for a row that has a
     * sub-iterator, and atDetail for any other row.
     */
    private interface VisitorFunction {
        void atDetail();
        void atGroup(LevelDefinition levelDefinition);
    }
}
