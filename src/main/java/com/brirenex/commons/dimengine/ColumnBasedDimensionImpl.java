package com.brirenex.commons.dimengine;

/**
 * The dimension of a crosstab level made from a column of the data set (or of the measures).
 */
public class ColumnBasedDimensionImpl implements Dimension {

    private final String name;
    private final String type;

    public ColumnBasedDimensionImpl(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the name of the column
     */
    public String getName() {
        return name;
    }

    /**
     * @return the Java type of the column, e.g. java.sql.Timestamp
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
