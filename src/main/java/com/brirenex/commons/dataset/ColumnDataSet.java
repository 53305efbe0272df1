package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import java.util.List;

/**
 * A data set known by its columns only.
 */
public interface ColumnDataSet {

    List<ColumnInfo> getColumnInfoList();
}
