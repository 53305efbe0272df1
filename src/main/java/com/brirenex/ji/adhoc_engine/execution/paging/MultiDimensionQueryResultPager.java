/*
 * Pages locally over a two-axis dimension dataset such as a crosstab. sizes holds the number of
 * leaf items on the column axis and on the row axis, counted once by walking each axis tree.
 * Offsets and page sizes are normalised to two entries, clamped to those counts, and handed to a
 * new PagedMultidimensionalDataset over the same data. A one-value input array is taken as the
 * column entry.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.PagedMultidimensionalDataset;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Multidimensional dataset query local pager implementation
 *
 */
public class MultiDimensionQueryResultPager
        extends AbstractResultPager<DimensionDataSet, PagedMultidimensionalDataset> {

    public MultiDimensionQueryResultPager( LinkedQuery linkedQuery, DimensionDataSet data) {
        super(linkedQuery, data);
    }

    @Override
    protected int[] checkOffsets(int[] offsets) throws PagingException {
        // No offsets means starting at the first column and the first row.
        if (offsets == null || offsets.length <= 0) {
            offsets = new int[] {
                    0,
                    0
            };
        }
        else {
            // A lone offset is read as the column offset and the row offset becomes 0, so [3]
            // turns into [3, 0].
            if (offsets.length == 1) {
                int first = offsets[PagedMultidimensionalDataset.COLUMN_AXIS];
                offsets = new int[]{
                        first,
                        0
                };
            }
            // Each offset must lie between 0 and the size on its axis; an offset equal to the size
            // is allowed and gives an empty page on that axis.
            if (offsets[PagedMultidimensionalDataset.COLUMN_AXIS] > getSizes()[PagedMultidimensionalDataset.COLUMN_AXIS]
                    || offsets[PagedMultidimensionalDataset.COLUMN_AXIS] < 0
                    || offsets[PagedMultidimensionalDataset.ROW_AXIS] > getSizes()[PagedMultidimensionalDataset.ROW_AXIS]
                    || offsets[PagedMultidimensionalDataset.ROW_AXIS] < 0) {
                raisePagingException(
                        OFFSET_ERROR_MESSAGE,
                        "paging.offset.out.of.range",
                        "[0, 0]",
                        Arrays.toString(sizes)
                );
            }
        }
        return offsets;
    }

    @Override
    protected int[] checkPageSizes(int[] pageSizes, int[] offsets) throws PagingException {
        // Missing axis entries count as offset 0, so this method does not rely on offsets already
        // having two entries.
        int rowOffset = offsets != null && offsets.length - 1 >= PagedMultidimensionalDataset.ROW_AXIS ? offsets[PagedMultidimensionalDataset.ROW_AXIS] : 0;
        int columnOffset = offsets != null && offsets.length - 1 >= PagedMultidimensionalDataset.COLUMN_AXIS ? offsets[PagedMultidimensionalDataset.COLUMN_AXIS] : 0;
        if (pageSizes == null || pageSizes.length <= 0) {
            pageSizes = new int[] {
                    getSizes()[PagedMultidimensionalDataset.COLUMN_AXIS] - columnOffset,
                    getSizes()[PagedMultidimensionalDataset.ROW_AXIS] - rowOffset
            };
        }
        else {
            // A lone page size limits columns only; the row size starts at Integer.MAX_VALUE and
            // the clamp below cuts it to the rows left.
            if (pageSizes.length == 1) {
                int first = pageSizes[PagedMultidimensionalDataset.COLUMN_AXIS];
                pageSizes = new int[] {
                        first,
                        Integer.MAX_VALUE
                };
            }
            // Worked example: sizes [5, 20], offsets [2, 0] and page sizes [10] become [10, MAX],
            // then [min(10, 3), min(MAX, 20)] = [3, 20].
            pageSizes[PagedMultidimensionalDataset.COLUMN_AXIS] =
                    Math.min(pageSizes[PagedMultidimensionalDataset.COLUMN_AXIS], getSizes()[PagedMultidimensionalDataset.COLUMN_AXIS] - columnOffset);
            pageSizes[PagedMultidimensionalDataset.ROW_AXIS] =
                    Math.min(pageSizes[PagedMultidimensionalDataset.ROW_AXIS], getSizes()[PagedMultidimensionalDataset.ROW_AXIS] - rowOffset);
        }
        // When called through getPage, only a negative requested size can fail here, since checked
        // offsets never exceed the sizes.
        if (pageSizes[PagedMultidimensionalDataset.COLUMN_AXIS] < 0 || pageSizes[PagedMultidimensionalDataset.ROW_AXIS] < 0) {
            raisePagingException(
                    LIMIT_ERROR_MESSAGE,
                    "paging.page.size.out.of.range",
                    "[0, 0]"
            );
        }
        return pageSizes;
    }

    @Override
    protected void computeMaxSizes() throws PagingException {
        sizes = computeMaxSizes(new PagedMultidimensionalDataset(data));
    }

    @Override
    protected PagedMultidimensionalDataset getPagedDataSet(int[] offsets, int[] pageSizes) throws PagingException {
        return new PagedMultidimensionalDataset(data, offsets, pageSizes);
    }

    @Override
    public boolean isTruncated() {
        int maxReturnedRow = linkedQuery.getPreparedQuery().getMaxReturnedRows();
        // Truncated when the dataset hit its row limit or when the query's maximum returned rows
        // is below the full row count.
        return data.isRowLimitExceeded() || (maxReturnedRow < data.getFullRowCount());
    }

    private int[] computeMaxSizes(DimensionDataSet dds){
        // Entries are placed column first and row second, matching the index order used by the
        // checks above.
        int columnLeavesNumber = countPaginatedLeaves(dds.getColumnAxisNode());
        int rowLeavesNumber = countPaginatedLeaves(dds.getRowAxisNode());
        return new int[] { columnLeavesNumber, rowLeavesNumber };
    }

    /**
     * Used for both axes despite the parameter name: each node the walk reaches that has no
     * children counts as one item.
     */
    private int countPaginatedLeaves(TreeNode rowAxisRootNode) {
        // An AtomicInteger serves as a counter that the lambda can update.
        final AtomicInteger counter = new AtomicInteger(0);
        // An axis root without children, with no measures in the dataset, has nothing to page, so
        // the axis counts 0 without walking.
        if (!rowAxisRootNode.hasChildren() && data.getMeasures().isEmpty()) {
            return counter.get();
        }
        rowAxisRootNode.walkWithDefaultIterator(node -> {
                if (!node.hasChildren()) {
                    counter.getAndIncrement();
                }
            }
        );
        return counter.get();
    }
}
