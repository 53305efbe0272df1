package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.query.AxisName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Member;

/**
 * The crosstab form of an olap4j cell set. Each axis of the cell set becomes a tree: below the root,
 * every hierarchy on the axis takes one tree level per member depth (0 for the top, usually the
 * all member) down to the depth of the dimension; a position puts its members and their ancestors
 * on their depths, one hierarchy below the other. Where a position's member is above the depth of
 * its dimension, placeholders (totals) fill the levels below it. A cell is the cell set's cell at
 * the positions of a column node and a row node.
 */
public class Olap4jDimensionDataSet extends DimensionDataSetImpl {

    private static final String PLACEHOLDER_KEY = "\u0000";

    private transient CellSet cellSet;
    /** axis ordinal to the depth of each dimension on the axis, by index */
    private final Map<Integer, List<Integer>> dimensionDepths = new HashMap<Integer, List<Integer>>();
    /** dimension name to the names of its hidden levels */
    private final Map<String, Set<String>> hiddenLevels = new HashMap<String, Set<String>>();
    private final Map<String, Olap4jDimension> dimensions = new LinkedHashMap<String, Olap4jDimension>();

    public Olap4jDimensionDataSet() {
    }

    public CellSet getCellSet() {
        return cellSet;
    }

    public void setCellSet(CellSet cellSet) {
        this.cellSet = cellSet;
    }

    /**
     * Makes the tree of the dimension at the given index of the axis at least the given depth.
     */
    public void assertDimensionDepth(Axis axis, int dimIndex, int depth) {
        List<Integer> depths = dimensionDepths.get(axis.axisOrdinal());
        if (depths == null) {
            depths = new ArrayList<Integer>();
            dimensionDepths.put(axis.axisOrdinal(), depths);
        }
        while (depths.size() <= dimIndex) {
            depths.add(0);
        }
        depths.set(dimIndex, Math.max(depths.get(dimIndex), depth));
    }

    /**
     * @return the depth of the tree of the dimension at the given index of the axis (0: only the
     * top level)
     */
    public int getDimensionDepth(AxisName axisName, int dimIndex) {
        List<Integer> depths = dimensionDepths.get(getAxisOrdinal(axisName));
        return depths == null || dimIndex >= depths.size() ? 0 : depths.get(dimIndex);
    }

    private static int getAxisOrdinal(AxisName axisName) {
        return axisName == AxisName.COLUMNS ? Axis.COLUMNS.axisOrdinal() : Axis.ROWS.axisOrdinal();
    }

    /**
     * Marks a level of a dimension as hidden: the nodes of its members become placeholders. The
     * level name is the name of the cube level, or that name followed by "[hierarchy]".
     */
    public void setHiddenLevel(String dimensionName, String levelName) {
        Set<String> levels = hiddenLevels.get(dimensionName);
        if (levels == null) {
            levels = new HashSet<String>();
            hiddenLevels.put(dimensionName, levels);
        }
        levels.add(levelName);
    }

    private boolean isHidden(Member member) {
        Set<String> levels = hiddenLevels.get(member.getDimension().getName());
        if (levels == null) {
            return false;
        }
        String levelName = member.getLevel().getName();
        String hierarchyName = member.getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
        return levels.contains(levelName) || levels.contains(levelName + "[" + hierarchyName + "]");
    }

    /**
     * @return the dimension of the cell set with the given name, or null
     */
    public Olap4jDimension getDimension(String name) {
        return dimensions.get(name);
    }

    /**
     * Turns the axes of the cell set into the column and row trees.
     */
    public void olapTrees2JSTrees() {
        dimensions.clear();
        List<CellSetAxis> axes = cellSet == null ? new ArrayList<CellSetAxis>() : cellSet.getAxes();
        for (AxisName axisName : AxisName.values()) {
            int ordinal = getAxisOrdinal(axisName);
            CellSetAxis axis = ordinal < axes.size() ? axes.get(ordinal) : null;
            setAxisRootNode(axisName, axis == null ? newRoot() : buildTree(axis));
        }
    }

    private static Olap4jTreeNode newRoot() {
        return new Olap4jTreeNode(new Olap4jPlaceHolderDimensionMember(""));
    }

    private Olap4jTreeNode buildTree(CellSetAxis axis) {
        int ordinal = axis.getAxisOrdinal().axisOrdinal();
        List<Hierarchy> hierarchies = axis.getAxisMetaData().getHierarchies();
        List<Olap4jDimension> axisDimensions = new ArrayList<Olap4jDimension>();
        for (Hierarchy hierarchy : hierarchies) {
            Olap4jDimension dimension = new Olap4jDimension(hierarchy);
            axisDimensions.add(dimension);
            dimensions.put(dimension.getName(), dimension);
        }

        // the depth of each dimension: the asserted one, or deeper where members are deeper
        for (int i = 0; i < hierarchies.size(); i++) {
            assertDimensionDepth(axis.getAxisOrdinal(), i, 0);
        }
        List<Integer> depths = dimensionDepths.get(ordinal);
        for (Position position : axis.getPositions()) {
            List<Member> members = position.getMembers();
            for (int i = 0; i < members.size() && i < axisDimensions.size(); i++) {
                axisDimensions.get(i).addMember(members.get(i));
                depths.set(i, Math.max(depths.get(i), members.get(i).getDepth()));
            }
        }

        Olap4jTreeNode root = newRoot();
        Map<TreeNode, Map<String, Olap4jTreeNode>> childIndex = new IdentityHashMap<TreeNode, Map<String, Olap4jTreeNode>>();
        for (Position position : axis.getPositions()) {
            Olap4jTreeNode node = root;
            List<Member> members = position.getMembers();
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                Member[] byDepth = new Member[member.getDepth() + 1];
                for (Member m = member; m != null; m = m.getParentMember()) {
                    if (m.getDepth() < byDepth.length) {
                        byDepth[m.getDepth()] = m;
                    }
                }
                int depth = i < depths.size() ? depths.get(i) : member.getDepth();
                Olap4jDimension dimension = i < axisDimensions.size() ? axisDimensions.get(i) : null;
                for (int d = 0; d <= depth; d++) {
                    Member m = d < byDepth.length ? byDepth[d] : null;
                    node = getChild(childIndex, node, m, position, dimension);
                }
            }
            node.setPositionOrdinal(position.getOrdinal());
        }
        return root;
    }

    /**
     * @return the child of the node for the member (a placeholder for null) of the dimension, made
     * when missing
     */
    private Olap4jTreeNode getChild(Map<TreeNode, Map<String, Olap4jTreeNode>> childIndex, Olap4jTreeNode node,
                                    Member member, Position position, Olap4jDimension dimension) {
        Map<String, Olap4jTreeNode> children = childIndex.get(node);
        if (children == null) {
            children = new HashMap<String, Olap4jTreeNode>();
            childIndex.put(node, children);
        }
        String key = member == null ? PLACEHOLDER_KEY : member.getUniqueName();
        Olap4jTreeNode child = children.get(key);
        if (child == null) {
            Olap4jDimensionMember dimensionMember;
            if (member == null) {
                dimensionMember = new Olap4jPlaceHolderDimensionMember("");
            } else if (isHidden(member)) {
                // the member keeps its name so that the paths through it still name it
                dimensionMember = new Olap4jPlaceHolderDimensionMember(member.getName());
            } else if (member.isAll()) {
                dimensionMember = new Olap4jAllDimensionMember(member);
            } else {
                dimensionMember = new Olap4jDimensionMember(member);
            }
            dimensionMember.setPosition(position);
            dimensionMember.setDimension(dimension);
            child = new Olap4jTreeNode(dimensionMember);
            node.addChild(child);
            children.put(key, child);
        }
        return child;
    }

    public TreeNode getAxisNode(Axis axis) {
        return getAxisNode(axis.axisOrdinal());
    }

    // ---- cells

    /**
     * @return the cell of the cell set at the positions of the nodes; for a node no position ends
     * at, the one of its total (placeholder or all member) below it. Null when there is none.
     */
    public Cell getMeasureCell(TreeNode columnNode, TreeNode rowNode) {
        if (cellSet == null) {
            return null;
        }
        int axisCount = cellSet.getAxes().size();
        if (axisCount == 0) {
            return cellSet.getCell(0);
        }
        int column = getPositionOrdinal(columnNode);
        if (column < 0) {
            return null;
        }
        if (axisCount == 1) {
            return cellSet.getCell(Arrays.asList(column));
        }
        int row = getPositionOrdinal(rowNode);
        return row < 0 ? null : cellSet.getCell(Arrays.asList(column, row));
    }

    private static int getPositionOrdinal(TreeNode node) {
        TreeNode n = node instanceof TreeNodeImpl ? ((TreeNodeImpl) node).getRealNode() : node;
        while (n instanceof Olap4jTreeNode) {
            if (((Olap4jTreeNode) n).getPositionOrdinal() >= 0) {
                return ((Olap4jTreeNode) n).getPositionOrdinal();
            }
            TreeNode total = null;
            for (TreeNode child : n.getChildren()) {
                if (isTotal(child.getMember())) {
                    total = child;
                    break;
                }
            }
            n = total;
        }
        return -1;
    }

    /**
     * @return true for the all member and for placeholders below a member above its dimension's
     * depth (not for members of hidden levels)
     */
    private static boolean isTotal(DimensionMember member) {
        return member instanceof Olap4jAllDimensionMember
                || (member instanceof Olap4jPlaceHolderDimensionMember && member.getName().length() == 0);
    }

    private Object getCellValue(TreeNode columnNode, TreeNode rowNode) {
        Cell cell = getMeasureCell(columnNode, rowNode);
        return cell == null || cell.isNull() ? null : cell.getValue();
    }

    @Override
    public Object getMeasure(TreeNode columnNode, TreeNode rowNode) {
        return getCellValue(columnNode, rowNode);
    }

    /**
     * The measure is on one of the axes, so the cell of the nodes is the measure's value.
     */
    @Override
    public Object getObject(String measureName, TreeNode rowNode, TreeNode columnNode) {
        return getCellValue(columnNode, rowNode);
    }

    @Override
    public Object getAggregateValue(ColumnInfo measure, TreeNode rowNode, TreeNode columnNode) {
        return getCellValue(columnNode, rowNode);
    }

    @Override
    public boolean hasRows() {
        return getRowAxisNode().hasChildren() || getColumnAxisNode().hasChildren();
    }
}
