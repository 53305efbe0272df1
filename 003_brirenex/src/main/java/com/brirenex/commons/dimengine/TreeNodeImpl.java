package com.brirenex.commons.dimengine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A node of a crosstab axis tree built from rows: it knows the rows (by index) its member covers.
 */
public class TreeNodeImpl implements TreeNode {

    private final DimensionMember member;
    private TreeNodeImpl parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private BitSet rows;
    private boolean levelExpanded = true;
    private boolean expansionToggled;
    private TreeNode realNode;
    private final Set<String> timeBalanceColumnSet = new HashSet<String>();

    public TreeNodeImpl(DimensionMember member) {
        this.member = member;
    }

    public TreeNodeImpl(DimensionMember member, BitSet rows) {
        this.member = member;
        this.rows = rows;
    }

    public DimensionMember getMember() {
        return member;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNodeImpl child) {
        child.parent = this;
        children.add(child);
    }

    public void setChildren(Collection<? extends TreeNode> newChildren) {
        children.clear();
        for (TreeNode child : newChildren) {
            addChild((TreeNodeImpl) child);
        }
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public TreePath getTreePath() {
        TreePath path = parent == null ? new TreePath() : parent.getTreePath();
        if (parent != null) {
            path.add(getPathNodeName());
        }
        return path;
    }

    public String getPath() {
        return getTreePath().toString();
    }

    public String getPathNodeName() {
        return member == null ? "" : member.getName();
    }

    public int getDeepestLevel() {
        int deepest = 0;
        for (TreeNode child : children) {
            deepest = Math.max(deepest, child.getDeepestLevel() + 1);
        }
        return deepest;
    }

    public Iterator<TreeNode> iterateLevel(int level) {
        List<TreeNode> result = new ArrayList<TreeNode>();
        collect(this, level, false, result);
        return result.iterator();
    }

    public Iterator<TreeNode> iterateLevelWithHigherLeaves(int level) {
        List<TreeNode> result = new ArrayList<TreeNode>();
        collect(this, level, true, result);
        return result.iterator();
    }

    public Iterator<TreeNode> iterateLowestLevel() {
        return iterateLevelWithHigherLeaves(getDeepestLevel());
    }

    private static void collect(TreeNode node, int depth, boolean withHigherLeaves, List<TreeNode> result) {
        if (depth == 0 || (withHigherLeaves && !node.hasChildren())) {
            result.add(node);
            return;
        }
        for (TreeNode child : node.getChildren()) {
            collect(child, depth - 1, withHigherLeaves, result);
        }
    }

    public boolean isVisible() {
        return parent == null || (parent.isExpanded() && parent.isVisible());
    }

    public boolean isExpanded() {
        return levelExpanded != expansionToggled;
    }

    public boolean isLevelExpanded() {
        return levelExpanded;
    }

    public void setLevelExpanded(boolean levelExpanded) {
        this.levelExpanded = levelExpanded;
    }

    public boolean isExpansionToggled() {
        return expansionToggled;
    }

    public void setExpansionToggled(boolean expansionToggled) {
        this.expansionToggled = expansionToggled;
    }

    public void walk(TreeNodeVisitor visitor) {
        visitor.visit(this);
        for (TreeNode child : new ArrayList<TreeNode>(children)) {
            child.walk(visitor);
        }
    }

    public void walkWithDefaultIterator(TreeNodeVisitor visitor) {
        walk(visitor);
    }

    /**
     * @return the indexes of the rows the node covers, or null when not built from rows
     */
    public BitSet getRows() {
        return rows;
    }

    public void setRows(BitSet rows) {
        this.rows = rows;
    }

    /**
     * @return the node this one is a copy of (itself when not a copy)
     */
    public TreeNode getRealNode() {
        return realNode == null ? this : realNode;
    }

    /**
     * @return a copy of this node and the nodes below it that lead to one of the given leaves
     */
    public TreeNodeImpl copyWithLeaves(Set<TreeNode> leaves) {
        TreeNodeImpl copy = createCopy();
        copy.rows = rows;
        copy.levelExpanded = levelExpanded;
        copy.expansionToggled = expansionToggled;
        copy.realNode = getRealNode();
        for (TreeNode child : children) {
            TreeNodeImpl c = (TreeNodeImpl) child;
            if (leaves.contains(c) || c.leadsTo(leaves)) {
                copy.addChild(c.copyWithLeaves(leaves));
            }
        }
        return copy;
    }

    protected TreeNodeImpl createCopy() {
        return new TreeNodeImpl(member);
    }

    private boolean leadsTo(Set<TreeNode> leaves) {
        for (TreeNode child : children) {
            if (leaves.contains(child) || ((TreeNodeImpl) child).leadsTo(leaves)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return names of the time balance measures computed on this axis
     */
    public Set<String> getTimeBalanceColumnSet() {
        return timeBalanceColumnSet;
    }

    @Override
    public String toString() {
        return getPath();
    }
}
