package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import java.util.List;

/**
 * Walks the rows of a data set. A grouped data set yields one row per group member, with the rows
 * of the group below (or the detail rows) in the sub-iterator.
 */
public interface DataSetIterator {

    /**
     * Moves to the next row.
     *
     * @return false when there are no more rows
     */
    boolean next() throws DataSetException;

    Object getObject(String name) throws DataSetException;

    Object getObject(int index) throws DataSetException;

    /**
     * @return the rows under the current group member, or null when the data set is not grouped
     * below this level
     */
    DataSetIterator getSubIterator();

    List<ColumnInfo> getColumnInfoList();

    ColumnInfo getColumnInfo(String name);

    ColumnInfo getColumnInfo(int index);

    int getColumnIndex(String name);

    void close();

    default void cancel() {
        close();
    }

    void rewind();

    default void setCacheable(boolean cacheable) {
    }
}
