package com.brirenex.commons.dimengine;

import java.util.List;

/**
 * A node of an OLAP crosstab axis tree. The node where the members of an axis position end knows
 * the ordinal of that position, so that the cells of the cell set can be found from the nodes.
 */
public class Olap4jTreeNode extends TreeNodeImpl {

    private int positionOrdinal = -1;

    public Olap4jTreeNode(Olap4jDimensionMember member) {
        super(member);
    }

    @Override
    public Olap4jDimensionMember getMember() {
        return (Olap4jDimensionMember) super.getMember();
    }

    /**
     * @return the ordinal of the axis position that ends at this node, or -1
     */
    public int getPositionOrdinal() {
        return positionOrdinal;
    }

    public void setPositionOrdinal(int positionOrdinal) {
        this.positionOrdinal = positionOrdinal;
    }

    /**
     * @return the member names of a path string
     */
    public static List<String> getPathSegments(String path) {
        return TreePath.parsePath(path);
    }

    @Override
    protected TreeNodeImpl createCopy() {
        Olap4jTreeNode copy = new Olap4jTreeNode(getMember());
        copy.positionOrdinal = positionOrdinal;
        return copy;
    }
}
