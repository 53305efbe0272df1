/*
 * Builds and navigates a mutable axis tree. addChild links a parent and a child; foldChildren
 * moves the built children into a separate list, so the node walks as a leaf while
 * getUnfoldedChildren still returns them. Expansion is a per-level flag flipped by a per-node
 * toggle. Depth, paths and leaf counts are worked out by recursion over the parent and child links
 * on every call, with nothing cached. copyWithLeaves clones the subtree pruned to the given
 * leaves, and each copy points back at its original through getRealNode.
 */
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
    /**
     * Set only by addChild; null marks the root, and getLevel, getTreePath and isVisible climb
     * through it.
     */
    private TreeNodeImpl parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    /**
     * Filled by foldChildren; while it is non-empty, getUnfoldedChildren returns it and isVisible
     * treats this node's children as shown whatever its expansion.
     */
    private final List<TreeNode> foldedChildren = new ArrayList<TreeNode>();
    private BitSet rows;
    private boolean levelExpanded = true;
    private boolean expansionToggled;
    /**
     * Set only on copies by copyWithLeaves; it stays null on originals, so getRealNode answers the
     * node itself.
     */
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

    /**
     * Keeps the children built so far folded away: the node walks as a leaf (or shows its measures) while
     * they mark it expandable.
     */
    public void foldChildren() {
        // Repeated calls append to the folded list; children added after folding stay in children.
        foldedChildren.addAll(children);
        children.clear();
    }

    public List<TreeNode> getUnfoldedChildren() {
        return foldedChildren.isEmpty() ? children : foldedChildren;
    }

    /**
     * The old children keep their parent link to this node; each new child must be a TreeNodeImpl
     * or the cast fails.
     */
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

    /**
     * Recomputed by climbing to the root on each call, so the cost grows with depth.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /**
     * Builds a fresh path on each call: the root starts an empty TreePath and each node below
     * appends its own name, so Denmark then Food gives /Denmark/Food; the root's name is never
     * added.
     */
    public TreePath getTreePath() {
        TreePath path = parent == null ? new TreePath() : parent.getTreePath();
        if (parent != null) {
            path.add(getPathNodeName());
        }
        return path;
    }

    public TreePath getPath() {
        return getTreePath();
    }

    public String getPathNodeName() {
        return member == null ? "" : member.getName();
    }

    /**
     * Counts edges down to the deepest descendant: 0 for a leaf, 1 when all children are leaves;
     * folded children are not counted.
     */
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
        // Depth first: depth 0 takes the node itself; withHigherLeaves also takes a childless node
        // at whatever depth it stops, so shallower leaves keep their tree order.
        if (depth == 0 || (withHigherLeaves && !node.hasChildren())) {
            result.add(node);
            return;
        }
        for (TreeNode child : node.getChildren()) {
            collect(child, depth - 1, withHigherLeaves, result);
        }
    }

    public boolean isVisible() {
        // The root is always visible; any other node needs every ancestor to be expanded or to
        // hold folded children.
        return parent == null || ((parent.isExpanded() || !parent.foldedChildren.isEmpty()) && parent.isVisible());
    }

    public boolean isExpanded() {
        // Exclusive or: an expanded level with the toggle set gives a collapsed node, and a
        // collapsed level with the toggle set gives an expanded one.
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
        // Iterates over a snapshot, so a visitor may replace this node's children without a
        // ConcurrentModificationException; children added during the walk are not visited.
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

    public TreeNode getRealNode() {
        return realNode == null ? this : realNode;
    }

    /**
     * @return a copy of this node and the nodes below it that lead to one of the given leaves
     */
    public TreeNodeImpl copyWithLeaves(Set<TreeNode> leaves) {
        TreeNodeImpl copy = createCopy();
        // The rows BitSet is shared with the original, not cloned; realNode follows a chain of
        // copies back to the first original.
        copy.rows = rows;
        copy.levelExpanded = levelExpanded;
        copy.expansionToggled = expansionToggled;
        copy.realNode = getRealNode();
        for (TreeNode child : children) {
            TreeNodeImpl c = (TreeNodeImpl) child;
            // Keeps a child only if it is one of the leaves or has one below it; folded children
            // are never copied.
            if (leaves.contains(c) || c.leadsTo(leaves)) {
                copy.addChild(c.copyWithLeaves(leaves));
            }
        }
        return copy;
    }

    /**
     * Subclasses override this to carry their own fields, as Olap4jTreeNode does with its position
     * ordinal.
     */
    protected TreeNodeImpl createCopy() {
        return new TreeNodeImpl(member);
    }

    /**
     * Searches the whole subtree, and copyWithLeaves repeats this at every level.
     */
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

    public int getTotalLeafNodes() {
        // A childless node, or a collapsed one without folded children, spans one cell; an
        // expanded node with three visible leaf children gives 3.
        if (!hasChildren() || (!isExpanded() && foldedChildren.isEmpty())) {
            return 1;
        }
        int count = 0;
        for (TreeNode child : children) {
            // Hidden children add nothing, and below a hidden ancestor every child is hidden, so
            // the count there is 0.
            if (child.isVisible()) {
                count += child.getTotalLeafNodes();
            }
        }
        return count;
    }

    public MeasureDimensionMember findMeasureAbove() {
        // Starts at this node itself, so a measure node returns its own member.
        for (TreeNode n = this; n != null; n = n.getParent()) {
            if (n.getMember() instanceof MeasureDimensionMember) {
                return (MeasureDimensionMember) n.getMember();
            }
        }
        return null;
    }

    public String getSummaryFlags() {
        StringBuilder flags = new StringBuilder();
        // Goes top down, skipping null and measure members, and stops at the first total: a path
        // of Denmark then its total gives "01", and Denmark then Food gives "".
        for (TreeNode n : getPathNodes()) {
            if (n.getMember() == null || n.getMember().isMeasure()) {
                continue;
            }
            if (isTotal(n)) {
                return flags.append('1').toString();
            }
            flags.append('0');
        }
        return "";
    }

    /**
     * @return the nodes from the top level down to this one, the root left out
     */
    private List<TreeNode> getPathNodes() {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        for (TreeNode n = this; n != null && !n.isRoot(); n = n.getParent()) {
            nodes.add(0, n);
        }
        return nodes;
    }

    /**
     * A total: the "all" member of a level, or an OLAP placeholder below a member above its
     * dimension's depth. An OLAP all member with members of its hierarchy below it is their parent.
     */
    private static boolean isTotal(TreeNode node) {
        DimensionMember member = node.getMember();
        if (member instanceof Olap4jPlaceHolderDimensionMember) {
            return member.getName().length() == 0;
        }
        if (member instanceof Olap4jAllDimensionMember) {
            // An all member with a child of the same dimension object, compared by identity, is
            // that child's parent and not a total.
            for (TreeNode child : node.getChildren()) {
                if (child.getMember() instanceof Olap4jDimensionMember
                        && ((Olap4jDimensionMember) child.getMember()).getDimension() == ((Olap4jDimensionMember) member).getDimension()) {
                    return false;
                }
            }
            return true;
        }
        // Any other member is a total only when its type is ALL; a RangeDimensionMember never is,
        // because its type is RANGE or OTHER.
        return member.getDimensionMemberType() == DimensionMember.DimensionMemberType.ALL;
    }

    public String printTreeNodeLeavesUnordered(boolean withHigherLeaves) {
        StringBuilder sb = new StringBuilder();
        // Without withHigherLeaves only nodes at the deepest level are printed, and shallower
        // leaves are left out.
        Iterator<TreeNode> leaves = withHigherLeaves ? iterateLowestLevel() : iterateLevel(getDeepestLevel());
        while (leaves.hasNext()) {
            TreeNode leaf = leaves.next();
            // Each line holds the encoded path and the member type in brackets, as in
            // /Denmark/Food [RANGE]; a null member prints [null].
            sb.append(leaf.getPath()).append(" [").append(leaf.getMember() == null ? null : leaf.getMember().getDimensionMemberType()).append("]\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Uses the encoded path string, so the root prints as "/".
        return getPath().toString();
    }
}
