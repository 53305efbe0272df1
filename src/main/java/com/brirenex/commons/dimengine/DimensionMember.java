package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

import java.io.Serializable;

/**
 * The member a crosstab node stands for: a category of a level, the "all" total, a measure.
 */
public interface DimensionMember extends Serializable {

    enum DimensionMemberType {
        ALL,
        MEASURE,
        RANGE,
        OTHER,
        EMPTY_PLACEHOLDER,
        SINGLE_VALUE,
        PARENT
    }

    DimensionMemberType getDimensionMemberType();

    /**
     * @return the name the member has in node paths
     */
    String getName();

    /**
     * @return the value the member stands for (null for totals)
     */
    Object getValue();

    String getLabel(Formatter formatter);

    boolean isAll();

    boolean isMeasure();

    /**
     * @return the categorizer that made the member's category, or null
     */
    Categorizer getCategorizer();

    /**
     * @return the dimension the member belongs to
     */
    Dimension getDimension();

    /**
     * @return true when no level of the member's dimension lies below the member's level
     */
    boolean isLastLevel();
}
