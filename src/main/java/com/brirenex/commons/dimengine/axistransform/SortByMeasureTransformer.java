/*
 * Sorts each node's children by one measure's aggregate value where each child crosses a fixed
 * node of the other axis, found by the transformation's path. getOrder resolves that node and the
 * measure once per sorted node, and the comparator reads each child's value through getValue.
 * Totals are kept last by sortChildren.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.AxisName;

import java.util.Comparator;
import java.util.List;

/**
 * Sorts the members of the axis by a measure's values in the cells of one member of the other
 * axis (the transformation's path).
 */
public class SortByMeasureTransformer extends SimpleTransformer {

    public SortByMeasureTransformer(SortAxisByMeasure transformation) {
        super(transformation);
    }

    protected AxisName getAxisName() {
        // Without an axis or axis name the transformer acts as on rows, and the path is then
        // looked up on ROWS.other().
        return getAxis() == null || getAxis().getAxisName() == null ? AxisName.ROWS : getAxis().getAxisName();
    }

    /**
     * @return the node of the other axis the values are read from, or null
     */
    protected TreeNode getPathNode() {
        SortAxisByMeasure xform = (SortAxisByMeasure) getTransformation();
        return getDimensionDataSet().getNodeByPath(getAxisName().other(), xform.getPath());
    }

    protected ColumnInfo getSortMeasure(TreeNode pathNode) {
        SortAxisByMeasure xform = (SortAxisByMeasure) getTransformation();
        // Choice order: the named measure if the dataset knows it, then the nearest measure member
        // at or above the path node, then the dataset's first measure, else null.
        if (xform.getMeasureName() != null && getDimensionDataSet().getMeasure(xform.getMeasureName()) != null) {
            return getDimensionDataSet().getMeasure(xform.getMeasureName());
        }
        for (TreeNode n = pathNode; n != null; n = n.getParent()) {
            if (n.getMember() instanceof MeasureDimensionMember) {
                return ((MeasureDimensionMember) n.getMember()).getMeasure();
            }
        }
        List<ColumnInfo> measures = getDimensionDataSet().getMeasures();
        return measures.isEmpty() ? null : measures.get(0);
    }

    /**
     * @return the value the node is sorted by
     */
    protected Object getValue(TreeNode node, TreeNode pathNode, ColumnInfo measure) {
        ColumnInfo m = measure;
        // A measure member at or above the sorted node overrides the chosen measure, so children
        // under a measure are compared by that measure.
        for (TreeNode n = node; n != null; n = n.getParent()) {
            if (n.getMember() instanceof MeasureDimensionMember) {
                m = ((MeasureDimensionMember) n.getMember()).getMeasure();
                break;
            }
        }
        if (m == null) {
            return null;
        }
        // The value is read with the row node first and the column node second, so the argument
        // order flips with the axis.
        return getAxisName() == AxisName.ROWS
                ? getDimensionDataSet().getAggregateValue(m, node, pathNode)
                : getDimensionDataSet().getAggregateValue(m, pathNode, node);
    }

    protected Comparator<TreeNode> getOrder() {
        final TreeNode pathNode = getPathNode();
        final ColumnInfo measure = getSortMeasure(pathNode);
        final boolean ascending = ((SortAxisByMeasure) getTransformation()).isAscending();
        return new Comparator<TreeNode>() {
            public int compare(TreeNode n1, TreeNode n2) {
                // Without a path node every pair ties, and the stable sort leaves the order
                // untouched.
                if (pathNode == null) {
                    return 0;
                }
                int c = DimensionDataSetImpl.getValueOrder().compare(getValue(n1, pathNode, measure), getValue(n2, pathNode, measure));
                return ascending ? c : -c;
            }
        };
    }

    @Override
    protected void transformChildren(TreeNodeImpl node) {
        // Reached only through transformRecursively after hasChildren(), so a first child exists.
        // A node whose first child is a measure is not sorted.
        if (node.getChildren().get(0).getMember().isMeasure()) {
            return;
        }
        sortChildren(node, getOrder());
    }
}
