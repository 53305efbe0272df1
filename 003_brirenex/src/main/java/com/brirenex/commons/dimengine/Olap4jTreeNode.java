package com.brirenex.commons.dimengine;

import java.util.List;

/**
 * A node of an OLAP crosstab axis tree.
 */
public class Olap4jTreeNode extends TreeNodeImpl {

    public Olap4jTreeNode(DimensionMember member) {
        super(member);
    }

    /**
     * @return the member names of a path string
     */
    public static List<String> getPathSegments(String path) {
        return TreePath.parsePath(path);
    }

    @Override
    protected TreeNodeImpl createCopy() {
        return new Olap4jTreeNode(getMember());
    }
}
