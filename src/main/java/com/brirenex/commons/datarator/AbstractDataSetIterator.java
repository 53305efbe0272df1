/*
 * Gives iterators their column lookups by delegating to the data set that a subclass returns from
 * getDataSet, reading that data set's columns on each call. By default there is no sub-iterator,
 * close does nothing and rewind throws UnsupportedOperationException.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.List;

/**
 * Column lookups for iterators that read the columns of their data set; subclasses supply the
 * rows.
 */
public abstract class AbstractDataSetIterator implements DataSetIterator {

    protected abstract DataSet getDataSet();

    public List<ColumnInfo> getColumnInfoList() {
        return getDataSet().getColumnInfoList();
    }

    public ColumnInfo getColumnInfo(String name) {
        return getDataSet().getColumnInfo(name);
    }

    public ColumnInfo getColumnInfo(int index) {
        return getColumnInfoList().get(index);
    }

    public int getColumnIndex(String name) {
        List<ColumnInfo> columns = getColumnInfoList();
        for (int i = 0; i < columns.size(); i++) {
            // Uses the same exact-name match as the data set and returns -1 when no column
            // matches.
            if (columns.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    public DataSetIterator getSubIterator() {
        return null;
    }

    public void close() {
    }

    public void rewind() {
        throw new UnsupportedOperationException("rewind");
    }
}
