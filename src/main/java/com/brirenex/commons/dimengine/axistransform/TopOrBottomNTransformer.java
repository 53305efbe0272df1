/*
 * Sorts a node's children by measure through the parent class, then keeps the first limit of them.
 * The cut applies to every node when limitAllLevels is set, otherwise only to nodes directly above
 * the measures or leaves.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.RangeDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Sorts the members by the measure and keeps the first N of them, on the lowest level of members
 * or on every level; the dropped ones may be put together in one "other" member.
 */
public class TopOrBottomNTransformer extends SortByMeasureTransformer {

    public TopOrBottomNTransformer(TopOrBottomN transformation) {
        super(transformation);
    }

    @Override
    protected void transformChildren(TreeNodeImpl node) {
        if (node.getChildren().get(0).getMember().isMeasure()) {
            return;
        }
        super.transformChildren(node);
        TopOrBottomN xform = (TopOrBottomN) getTransformation();
        // Once sorted, upper levels are skipped unless every level is limited.
        if (!xform.isLimitAllLevels() && !isLowestMemberLevel(node)) {
            return;
        }
        List<TreeNode> kept = new ArrayList<TreeNode>();
        List<TreeNode> totals = new ArrayList<TreeNode>();
        BitSet otherRows = new BitSet();
        TreeNode dropped = null;
        // Example: limit 3 with sorted children A, B, C, D, E, Total gives A, B, C, then (with the
        // bucket) an other member holding the rows of D and E, then Total. A limit of 0 or less
        // drops every non-total member.
        for (TreeNode child : node.getChildren()) {
            if (child.getMember() instanceof AllValuesDimensionMember) {
                totals.add(child);
            } else if (kept.size() < xform.getLimit()) {
                kept.add(child);
            } else {
                dropped = child;
                BitSet rows = ((TreeNodeImpl) child).getRows();
                if (rows != null) {
                    otherRows.or(rows);
                }
            }
        }
        if (dropped != null && xform.isCreateOtherBucket()) {
            // dropped ends as the last dropped child; only its dimension is used, to build the
            // other member.
            kept.add(new TreeNodeImpl(RangeDimensionMember.createOther(dropped.getMember().getDimension()), otherRows));
        }
        kept.addAll(totals);
        node.setChildren(kept);
    }

    private boolean isLowestMemberLevel(TreeNode node) {
        // True when no grandchild is a non-measure member, including when the children have no
        // children.
        for (TreeNode child : node.getChildren()) {
            for (TreeNode grandChild : child.getChildren()) {
                if (!grandChild.getMember().isMeasure()) {
                    return false;
                }
            }
        }
        return true;
    }
}
