package com.brirenex.commons.dimengine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a crosstab axis tree. The root (level 0) stands for the whole axis; the nodes on level
 * n are the members of the n-th visible level of the axis under their parent's member.
 */
public interface TreeNode extends Serializable {

    /**
     * Called for every node of a walk.
     */
    interface TreeNodeVisitor {
        void visit(TreeNode node);
    }

    DimensionMember getMember();

    TreeNode getParent();

    List<TreeNode> getChildren();

    /**
     * @return the children the node shows when expanded: those a collapsed member keeps folded away, else its children
     */
    List<TreeNode> getUnfoldedChildren();

    boolean hasChildren();

    boolean isRoot();

    /**
     * @return the depth of the node in its tree, 0 for the root
     */
    int getLevel();

    /**
     * @return the path of the node: the path names from the top level down, empty for the root
     * (as a string "/a/b", "/" for the root)
     */
    TreePath getPath();

    TreePath getTreePath();

    /**
     * @return the name of the node in paths
     */
    String getPathNodeName();

    /**
     * @return the depth of the deepest node below this one, counted from this one
     */
    int getDeepestLevel();

    /**
     * @return the nodes at the given depth below this one (0: this one), depth first
     */
    Iterator<TreeNode> iterateLevel(int level);

    /**
     * @return as iterateLevel, plus the leaves above that depth, in tree order
     */
    Iterator<TreeNode> iterateLevelWithHigherLeaves(int level);

    /**
     * @return the leaves below this node, in tree order
     */
    Iterator<TreeNode> iterateLowestLevel();

    /**
     * @return true when every node above is expanded, or is a collapsed member that shows its measures
     */
    boolean isVisible();

    /**
     * @return true when the node's children are shown: its level is expanded, unless the node was
     * toggled
     */
    boolean isExpanded();

    /**
     * Visits this node and all below it, parents before children.
     */
    void walk(TreeNodeVisitor visitor);

    /**
     * Visits this node and all below it in the default order (parents before children).
     */
    void walkWithDefaultIterator(TreeNodeVisitor visitor);

    /**
     * @return the number of visible leaves below this node (1 for a leaf): the cells the node's
     * header spans
     */
    int getTotalLeafNodes();

    /**
     * @return the measure member of this node or of the nearest node above it, or null
     */
    MeasureDimensionMember findMeasureAbove();

    /**
     * @return the node this one is a copy of (itself when not a copy)
     */
    TreeNode getRealNode();

    /**
     * @return "" when no node on the path is a total; else one character per member node of the
     * path down to the outermost total: '0' for a member, '1' for the total. "1" is the grand
     * total, "01" a subtotal of a member of the first level.
     */
    String getSummaryFlags();

    /**
     * @return the paths of the leaves below this node, one a line, in tree order; with
     * withHigherLeaves also the leaves above the deepest level
     */
    String printTreeNodeLeavesUnordered(boolean withHigherLeaves);
}
