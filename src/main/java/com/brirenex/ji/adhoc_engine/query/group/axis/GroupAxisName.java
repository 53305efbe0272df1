package com.brirenex.ji.adhoc_engine.query.group.axis;

/**
 * Names of the group axes. COLUMNS and ROWS are the axes of a multi-axis query, GROUPS is the one
 * axis of a multi-level query. The index is the axis position; columns come first.
 */
public enum GroupAxisName {
    COLUMNS("columns", 0),
    ROWS("rows", 1),
    GROUPS("groups", 2);

    private final String name;
    private final int index;

    GroupAxisName(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * The lower case name, as views name their axis components.
     */
    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Matches the name regardless of case, so "columns" and "COLUMNS" both give COLUMNS.
     *
     * @throws IllegalArgumentException for null or an unknown name
     */
    public static GroupAxisName fromString(String name) {
        if (name != null) {
            for (GroupAxisName axisName : values()) {
                if (axisName.name().equalsIgnoreCase(name.trim())) {
                    return axisName;
                }
            }
        }
        throw new IllegalArgumentException("Unknown group axis name: " + name);
    }
}
