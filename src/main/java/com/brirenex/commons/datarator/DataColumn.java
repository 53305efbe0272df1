package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

/**
 * The values of one column of an in-memory data set, by row.
 */
public interface DataColumn {

    int TYPE_OBJECT = 0x1;
    int TYPE_BOOLEAN = 0x2;
    int TYPE_NUMBER = 0x4;
    int TYPE_STRING = 0x8;
    int TYPE_DATE = 0x10;

    Object get(int row);

    void set(int row, Object value) throws DataSetException;

    Class getType();

    /**
     * @return true when the column's type is among the given TYPE_ flags
     */
    boolean isType(int typeFlags);

    int size();

    /**
     * @return true when primitive values are kept as objects between reads
     */
    boolean cacheObjectVersionsOfPrimitives();

    /**
     * @return the number of distinct values
     */
    int cardinality();

    Object min();

    Object max();
}
