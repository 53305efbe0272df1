package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.DataColumn;

/**
 * A data set whose rows can be read by index.
 */
public interface RandomAccessDataSet extends DataSet {

    int getRowCount();

    DataColumn getColumn(int index);

    DataColumn getColumn(String name);

    Object getObject(int row, int column);

    Object getObject(int row, String column);
}
