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

    boolean hasChildren();

    boolean isRoot();

    /**
     * @return the depth of the node in its tree, 0 for the root
     */
    int getLevel();

    /**
     * @return the path string of the node: the path names from the top level down, "/" for the root
     */
    String getPath();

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
     * @return true when every node above is expanded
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
}
