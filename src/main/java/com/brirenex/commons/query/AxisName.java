package com.brirenex.commons.query;

/**
 * The two axes of a multi-axis (crosstab) query.
 */
public enum AxisName {
    COLUMNS,
    ROWS;

    /**
     * @return COLUMNS for true, ROWS for false
     */
    public static AxisName fromBoolean(boolean columns) {
        return columns ? COLUMNS : ROWS;
    }

    /**
     * @return the axis across from this one
     */
    public AxisName other() {
        return this == COLUMNS ? ROWS : COLUMNS;
    }

    public boolean isColumn() {
        return this == COLUMNS;
    }

    public boolean isRow() {
        return this == ROWS;
    }
}
