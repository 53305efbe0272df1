/*
 * Pages the depth-first rows of a grouped working data set. getTopLevelIterator wraps the parent's
 * iterators in PageIterator objects that share one counter across all levels, so each row's
 * position counts every group and detail row before it. getPageSizes walks all the rows again to
 * report how many fall on the page.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

/**
 * A page of a grouped working data set: the rows (group rows and detail rows, in depth-first
 * order) from the offset on, at most pageSize of them.
 */
public class PagedWorkingDataSet extends WorkingDataSet implements PagedDataSet {

    private final int offset;
    private final int pageSize;
    private final boolean subTotalsBeforeDetails;

    public PagedWorkingDataSet(WorkingDataSet data, int offset, int pageSize, boolean subTotalsBeforeDetails) {
        super(data);
        // A negative offset is treated as 0.
        this.offset = Math.max(0, offset);
        this.pageSize = pageSize;
        this.subTotalsBeforeDetails = subTotalsBeforeDetails;
    }

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isSubTotalsBeforeDetails() {
        return subTotalsBeforeDetails;
    }

    public int[] getPageSizes() {
        int total;
        try {
            total = count(super.getTopLevelIterator());
        } catch (DataSetException e) {
            throw new IllegalStateException(e);
        }
        // For example, 23 rows in all, offset 20 and page size 10 give 3; offset 30 gives 0.
        return new int[] {Math.max(0, Math.min(pageSize, total - offset))};
    }

    /**
     * Counts the rows of every level; each sub-iterator is rewound after counting so it can be
     * read again.
     */
    private int count(DataSetIterator it) throws DataSetException {
        int n = 0;
        while (it.next()) {
            n++;
            DataSetIterator sub = it.getSubIterator();
            if (sub != null) {
                n += count(sub);
                sub.rewind();
            }
        }
        return n;
    }

    /**
     * @return the top level rows of the page; a group shows when any row of it is on the page
     */
    @Override
    public DataSetIterator getTopLevelIterator() {
        // A new counter for each call, so every top-level iterator starts at row 0.
        return new PageIterator(super.getTopLevelIterator(), new int[] {0});
    }

    /**
     * Skips the rows before the offset and stops after the page, counting rows across all levels.
     */
    private class PageIterator implements DataSetIterator {
        private final DataSetIterator it;
        private final int[] counter;
        private DataSetIterator sub;

        PageIterator(DataSetIterator it, int[] counter) {
            this.it = it;
            this.counter = counter;
        }

        public boolean next() throws DataSetException {
            // Widening to long keeps offset + pageSize from overflowing when pageSize is large,
            // such as Integer.MAX_VALUE.
            while (counter[0] < offset + (long) pageSize && it.next()) {
                // The group row takes its own index before the rows beneath it.
                int index = counter[0]++;
                DataSetIterator s = it.getSubIterator();
                if (s == null) {
                    sub = null;
                    if (index >= offset) return true;
                } else {
                    int before = counter[0];
                    int size = count(s);
                    s.rewind();
                    // For example, with offset 10, a group row at index 4 with 3 rows beneath
                    // (indexes 5 to 7) gives 7 < 10, so it is skipped and the counter jumps to 8;
                    // with 6 rows beneath, its last row is index 10, so the group shows.
                    boolean overlaps = index + size >= offset;
                    if (!overlaps) {
                        counter[0] = before + size;
                        continue;
                    }
                    // The sub-iterator shares the counter, so its rows keep advancing the same
                    // count; the group row itself is returned even when its own index is before
                    // the offset.
                    sub = new PageIterator(s, counter);
                    return true;
                }
            }
            // Once the counter reaches offset + pageSize, next returns false on every level.
            return false;
        }

        public Object getObject(String name) throws DataSetException {
            return it.getObject(name);
        }

        public Object getObject(int index) throws DataSetException {
            return it.getObject(index);
        }

        public DataSetIterator getSubIterator() {
            return sub;
        }

        public java.util.List<ColumnInfo> getColumnInfoList() {
            return it.getColumnInfoList();
        }

        public ColumnInfo getColumnInfo(String name) {
            return it.getColumnInfo(name);
        }

        public ColumnInfo getColumnInfo(int index) {
            return it.getColumnInfo(index);
        }

        public int getColumnIndex(String name) {
            return it.getColumnIndex(name);
        }

        public void close() {
            it.close();
        }

        public void rewind() {
            it.rewind();
        }
    }
}
