package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import java.util.List;

/**
 * A table of typed columns that can be iterated.
 */
public interface DataSet {

    DataSetIterator getIterator() throws DataSetException;

    List<ColumnInfo> getColumnInfoList();

    ColumnInfo getColumnInfo(String name);

    boolean hasRows() throws DataSetException;

    boolean isEmpty() throws DataSetException;

    int getMaxRows();

    void setMaxRows(int maxRows);

    /**
     * @return the id of the data set in its schema; null for a data set that has none
     */
    default String getId() {
        return null;
    }
}
