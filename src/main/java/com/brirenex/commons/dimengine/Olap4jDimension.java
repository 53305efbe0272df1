package com.brirenex.commons.dimengine;

import java.util.ArrayList;
import java.util.List;

import org.olap4j.OlapException;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

/**
 * An OLAP dimension (the hierarchy of it that is on an axis) of a cell set, with its levels as
 * they show in the axis tree: one per member depth. Where a parent-child hierarchy puts members of
 * one level at several depths, the level has several query levels.
 */
public class Olap4jDimension implements Dimension {

    private final String name;
    private final String hierarchyUniqueName;
    private String type;
    private final List<Olap4jDimensionQueryLevel> queryLevels = new ArrayList<Olap4jDimensionQueryLevel>();

    /**
     * Starts with the levels of the hierarchy, each at its own depth.
     */
    public Olap4jDimension(Hierarchy hierarchy) {
        this.name = hierarchy.getDimension().getName();
        this.hierarchyUniqueName = hierarchy.getUniqueName();
        try {
            this.type = hierarchy.getDimension().getDimensionType().name();
        } catch (OlapException e) {
            this.type = null;
        }
        for (Level level : hierarchy.getLevels()) {
            setLevel(level.getDepth(), level, false);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * @return the type of the cube dimension, e.g. TIME or MEASURE
     */
    public String getType() {
        return type;
    }

    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    /**
     * Records the levels of the member and its ancestors at their depths. A member deeper than
     * the depth of its level (parent-child hierarchy) adds or replaces the query level there.
     */
    public void addMember(Member member) {
        for (Member m = member; m != null; m = m.getParentMember()) {
            setLevel(m.getDepth(), m.getLevel(), m.getDepth() != m.getLevel().getDepth());
        }
    }

    private void setLevel(int depth, Level level, boolean replace) {
        while (queryLevels.size() <= depth) {
            queryLevels.add(null);
        }
        Olap4jDimensionQueryLevel current = queryLevels.get(depth);
        if (current == null || (replace && !current.getUniqueName().equals(level.getUniqueName()))) {
            queryLevels.set(depth, new Olap4jDimensionQueryLevel(level.getName(), level.getUniqueName(), depth));
        }
    }

    /**
     * @return the query levels from the top, one per depth
     */
    public List<Olap4jDimensionQueryLevel> getQueryLevels() {
        List<Olap4jDimensionQueryLevel> result = new ArrayList<Olap4jDimensionQueryLevel>();
        for (Olap4jDimensionQueryLevel level : queryLevels) {
            if (level != null) {
                result.add(level);
            }
        }
        return result;
    }

    /**
     * @return the query levels of the cube level with the given name, from the top
     */
    public List<Olap4jDimensionQueryLevel> getQueryLevels(String levelName) {
        List<Olap4jDimensionQueryLevel> result = new ArrayList<Olap4jDimensionQueryLevel>();
        for (Olap4jDimensionQueryLevel level : queryLevels) {
            if (level != null && level.getName().equals(levelName)) {
                result.add(level);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name + queryLevels;
    }
}
