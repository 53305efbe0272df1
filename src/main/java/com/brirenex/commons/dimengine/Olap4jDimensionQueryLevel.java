package com.brirenex.commons.dimengine;

import java.io.Serializable;

/**
 * A level of an OLAP dimension as it shows in an axis tree: one tree level below the dimension.
 * A level of a parent-child hierarchy takes several tree levels, numbered by their recursive level
 * number (0 for the first).
 */
public class Olap4jDimensionQueryLevel implements Serializable {

    private final String name;
    private final String uniqueName;
    private final int depth;
    private boolean recursive;
    private int recursiveLevelNumber;

    public Olap4jDimensionQueryLevel(String name, String uniqueName, int depth) {
        this.name = name;
        this.uniqueName = uniqueName;
        this.depth = depth;
    }

    /**
     * @return the name of the cube level
     */
    public String getName() {
        return name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * @return the depth of the tree level within its dimension, 0 for the top one
     */
    public int getDepth() {
        return depth;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public int getRecursiveLevelNumber() {
        return recursiveLevelNumber;
    }

    public void setRecursiveLevelNumber(int recursiveLevelNumber) {
        this.recursiveLevelNumber = recursiveLevelNumber;
    }

    @Override
    public String toString() {
        return uniqueName + "(" + depth + ")";
    }
}
