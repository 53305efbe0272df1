/*
 * Base for transformers that change one node's children at a time. transformRecursively walks from
 * the root down, calling the subclass's transformChildren on each node with children before
 * descending into them. sortChildren gives subclasses a sort that keeps total members last. The
 * dataset and axis are stored by the setters and must be set before a subclass reads them during
 * the walk.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Applies one transformation: the children of every node are transformed, parents first.
 */
public abstract class SimpleTransformer implements AxisTransformer {

    private final AxisTransformation transformation;
    private DimensionDataSet dimensionDataSet;
    private QueryAxis axis;

    protected SimpleTransformer(AxisTransformation transformation) {
        this.transformation = transformation;
    }

    public AxisTransformation getTransformation() {
        return transformation;
    }

    public DimensionDataSet getDimensionDataSet() {
        return dimensionDataSet;
    }

    public void setDimensionDataSet(DimensionDataSet dimensionDataSet) {
        this.dimensionDataSet = dimensionDataSet;
    }

    public QueryAxis getAxis() {
        return axis;
    }

    public void setAxis(QueryAxis axis) {
        this.axis = axis;
    }

    public void transformRecursively(TreeNode root) {
        if (root.hasChildren()) {
            // The cast requires every node with children to be a TreeNodeImpl. Children are
            // iterated from a copy taken after the transform, so the walk follows the new order
            // and any node added or dropped here.
            transformChildren((TreeNodeImpl) root);
            for (TreeNode child : new ArrayList<TreeNode>(root.getChildren())) {
                transformRecursively(child);
            }
        }
    }

    /**
     * Transforms the children of one node.
     */
    protected abstract void transformChildren(TreeNodeImpl node);

    /**
     * Sorts the children of the node; totals ("all" members) keep their place at the end.
     */
    protected void sortChildren(TreeNodeImpl node, Comparator<TreeNode> order) {
        List<TreeNode> members = new ArrayList<TreeNode>();
        List<TreeNode> totals = new ArrayList<TreeNode>();
        for (TreeNode child : node.getChildren()) {
            (child.getMember() instanceof AllValuesDimensionMember ? totals : members).add(child);
        }
        // The sort is stable, so members the comparator ties keep their former order, and totals
        // keep theirs too. Example: B, Total, A sorted by name gives A, B, Total.
        java.util.Collections.sort(members, order);
        members.addAll(totals);
        node.setChildren(members);
    }
}
