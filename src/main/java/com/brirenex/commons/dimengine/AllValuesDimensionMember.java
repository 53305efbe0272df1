package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

/**
 * The total of a level: all values of the level together.
 */
public class AllValuesDimensionMember implements DimensionMember {

    public static final String ALL_NAME = "(All)";

    private final Dimension dimension;

    public AllValuesDimensionMember() {
        this(null);
    }

    /**
     * The total of a level of the given dimension.
     */
    public AllValuesDimensionMember(Dimension dimension) {
        this.dimension = dimension;
    }

    public DimensionMemberType getDimensionMemberType() {
        return DimensionMemberType.ALL;
    }

    public String getName() {
        return ALL_NAME;
    }

    public Object getValue() {
        return null;
    }

    public String getLabel(Formatter formatter) {
        return ALL_NAME;
    }

    public boolean isAll() {
        return true;
    }

    public boolean isMeasure() {
        return false;
    }

    public Categorizer getCategorizer() {
        return null;
    }

    /**
     * @return the dimension of the level the total is on, null for the root of an axis
     */
    public Dimension getDimension() {
        return dimension;
    }

    public boolean isLastLevel() {
        return true;
    }

    @Override
    public String toString() {
        return ALL_NAME;
    }
}
