/*
 * Exposes one page of a crosstab: each axis tree is cut down to a window of its lowest-level nodes
 * (with the nodes above them), while every measure and cell read is forwarded to the whole
 * crosstab after mapping page nodes back to the nodes they were copied from. Both constructors
 * build the paged axis trees once, and the offsets and page sizes are indexed by COLUMN_AXIS and
 * ROW_AXIS. Status, row counts and path lookups come from the whole data set, not the page.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.AxisName;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.olap4j.Cell;

/**
 * A page of a crosstab: along the column and the row axis, the leaves from an offset on, as many
 * as the page size, with the nodes above them. Cells are read from the whole crosstab.
 */
public class PagedMultidimensionalDataset implements PagedDataSet, DimensionDataSet {

    /**
     * Indexes into the offsets and pageSizes arrays.
     */
    public static final int COLUMN_AXIS = 0;
    public static final int ROW_AXIS = 1;

    private final DimensionDataSet dataSet;
    private final int[] offsets;
    private final int[] pageSizes;
    private final TreeNode columnAxisNode;
    private final TreeNode rowAxisNode;

    /**
     * The whole crosstab as one page.
     */
    public PagedMultidimensionalDataset(DimensionDataSet dataSet) {
        this.dataSet = dataSet;
        this.columnAxisNode = dataSet.getColumnAxisNode();
        this.rowAxisNode = dataSet.getRowAxisNode();
        this.offsets = new int[] {0, 0};
        // The page is the whole crosstab; for example, 5 column leaves and 12 row leaves give page
        // sizes {5, 12}.
        this.pageSizes = new int[] {countLeaves(columnAxisNode), countLeaves(rowAxisNode)};
    }

    public PagedMultidimensionalDataset(DimensionDataSet dataSet, int[] offsets, int[] pageSizes) {
        this.dataSet = dataSet;
        // The arrays are kept as given and need at least two entries, one per axis.
        this.offsets = offsets;
        this.pageSizes = pageSizes;
        this.columnAxisNode = page(dataSet.getColumnAxisNode(), offsets[COLUMN_AXIS], pageSizes[COLUMN_AXIS]);
        this.rowAxisNode = page(dataSet.getRowAxisNode(), offsets[ROW_AXIS], pageSizes[ROW_AXIS]);
    }

    private static int countLeaves(TreeNode root) {
        int count = 0;
        // The iterator is advanced in the loop update, since only the number of leaves matters.
        for (Iterator<TreeNode> i = root.iterateLowestLevel(); i.hasNext(); i.next()) {
            count++;
        }
        return count;
    }

    private static TreeNode page(TreeNode root, int offset, int size) {
        Set<TreeNode> leaves = new HashSet<TreeNode>();
        int index = 0;
        for (Iterator<TreeNode> i = root.iterateLowestLevel(); i.hasNext(); index++) {
            TreeNode leaf = i.next();
            // Keeps leaves offset to offset + size - 1; for example, offset 10 and size 5 keep
            // leaves 10 to 14. Writing index - offset < size avoids adding offset and size. An
            // offset past the last leaf keeps none.
            if (index >= offset && index - offset < size) {
                leaves.add(leaf);
            }
        }
        // A root found among its own lowest-level nodes is returned as it is rather than copied.
        if (leaves.contains(root)) {
            return root;
        }
        // The root must be a TreeNodeImpl here, or the cast throws.
        return ((TreeNodeImpl) root).copyWithLeaves(leaves);
    }

    public int[] getOffsets() {
        return offsets;
    }

    public int[] getPageSizes() {
        return pageSizes;
    }

    public DimensionDataSet getDimensionDataSet() {
        return dataSet;
    }

    public TreeNode getRowAxisNode() {
        return rowAxisNode;
    }

    public TreeNode getColumnAxisNode() {
        return columnAxisNode;
    }

    public TreeNode getAxisRootNode(AxisName axisName) {
        return axisName == AxisName.COLUMNS ? columnAxisNode : rowAxisNode;
    }

    public TreeNode getNodeByPath(AxisName axisName, String path) {
        // Path lookups go to the whole crosstab, so they return its nodes rather than page copies.
        return dataSet.getNodeByPath(axisName, path);
    }

    public TreeNode getNodeByPath(AxisName axisName, List<String> path) {
        return dataSet.getNodeByPath(axisName, path);
    }

    public List<ColumnInfo> getMeasures() {
        return dataSet.getMeasures();
    }

    public ColumnInfo getMeasure(String name) {
        return dataSet.getMeasure(name);
    }

    public Object getMeasure(TreeNode columnNode, TreeNode rowNode) {
        // getMeasure takes the column node first, while getObject and getAggregateValue take the
        // row node first; each call passes them on in its own order.
        return dataSet.getMeasure(real(columnNode), real(rowNode));
    }

    public Object getObject(String measureName, TreeNode rowNode, TreeNode columnNode) {
        return dataSet.getObject(measureName, real(rowNode), real(columnNode));
    }

    public Object getAggregateValue(ColumnInfo measure, TreeNode rowNode, TreeNode columnNode) {
        return dataSet.getAggregateValue(measure, real(rowNode), real(columnNode));
    }

    public Cell getMeasureCell(TreeNode columnNode, TreeNode rowNode) {
        return dataSet.getMeasureCell(real(columnNode), real(rowNode));
    }

    public int getDimensionDepth(AxisName axisName, int dimIndex) {
        return dataSet.getDimensionDepth(axisName, dimIndex);
    }

    public void setMeasureDisplayNames(Map<String, String> measureDisplayNames) {
        dataSet.setMeasureDisplayNames(measureDisplayNames);
    }

    /**
     * Maps a page copy to the node of the whole crosstab it was copied from, so the forwarded
     * calls receive that crosstab's own nodes; nodes of other types pass through unchanged.
     */
    private static TreeNode real(TreeNode node) {
        return node instanceof TreeNodeImpl ? ((TreeNodeImpl) node).getRealNode() : node;
    }

    public Status getStatus() {
        return dataSet.getStatus();
    }

    public boolean hasRows() throws DataSetException {
        return dataSet.hasRows();
    }

    public boolean isRowLimitExceeded() {
        return dataSet.isRowLimitExceeded();
    }

    public void setRowLimitExceeded(boolean rowLimitExceeded) {
        dataSet.setRowLimitExceeded(rowLimitExceeded);
    }

    public int getFullRowCount() {
        return dataSet.getFullRowCount();
    }
}
