package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

/**
 * The total of a level: all values of the level together.
 */
public class AllValuesDimensionMember implements DimensionMember {

    public static final String ALL_NAME = "(All)";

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

    @Override
    public String toString() {
        return ALL_NAME;
    }
}
