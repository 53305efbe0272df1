package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.query.AxisName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.olap4j.Cell;

/**
 * A crosstab: a row axis tree and a column axis tree, and measures computed for every pair of a
 * row node and a column node.
 */
public interface DimensionDataSet extends Serializable {

    /**
     * What the result holds.
     */
    enum Status {
        OK,
        MISSING_MEASURE_DIMENSION,
        EMPTY_RESULT_AXIS
    }

    TreeNode getRowAxisNode();

    TreeNode getColumnAxisNode();

    TreeNode getAxisRootNode(AxisName axisName);

    /**
     * @return the node of the axis with the given path string, or null
     */
    TreeNode getNodeByPath(AxisName axisName, String path);

    /**
     * @return the node of the axis with the given path, or null
     */
    TreeNode getNodeByPath(AxisName axisName, List<String> path);

    List<ColumnInfo> getMeasures();

    ColumnInfo getMeasure(String name);

    /**
     * @return the value of the cell of a column node and a row node, for the measure one of them
     * (or one of their parents) stands for
     */
    Object getMeasure(TreeNode columnNode, TreeNode rowNode);

    Object getObject(String measureName, TreeNode rowNode, TreeNode columnNode);

    Object getAggregateValue(ColumnInfo measure, TreeNode rowNode, TreeNode columnNode);

    /**
     * @return the OLAP cell of a column node and a row node; null where the crosstab was not made
     * from an OLAP cell set
     */
    Cell getMeasureCell(TreeNode columnNode, TreeNode rowNode);

    /**
     * @return the depth of the tree levels of the dimension at the given index of the axis (0: one
     * level)
     */
    int getDimensionDepth(AxisName axisName, int dimIndex);

    /**
     * Sets the labels of the measures, by measure name.
     */
    void setMeasureDisplayNames(Map<String, String> measureDisplayNames);

    Status getStatus();

    boolean hasRows() throws DataSetException;

    boolean isRowLimitExceeded();

    void setRowLimitExceeded(boolean rowLimitExceeded);

    /**
     * @return the rows the crosstab was made from, before the row limit
     */
    int getFullRowCount();
}
