package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

/**
 * A category of a level: the values the categorizer puts in one bucket, known by the first value
 * of the bucket (its start). With "other" set it stands for the members left out by a top or
 * bottom N.
 */
public class RangeDimensionMember implements DimensionMember {

    public static final String OTHER_NAME = "(Other)";

    private final Object start;
    private final Categorizer categorizer;
    private final Dimension dimension;
    private boolean other;

    public RangeDimensionMember(Object start, Categorizer categorizer, Dimension dimension) {
        this.start = start;
        this.categorizer = categorizer;
        this.dimension = dimension;
    }

    /**
     * @return the member standing for the members of the dimension left out
     */
    public static RangeDimensionMember createOther(Dimension dimension) {
        RangeDimensionMember member = new RangeDimensionMember(null, null, dimension);
        member.other = true;
        return member;
    }

    public Object getStart() {
        return start;
    }

    public Categorizer getCategorizer() {
        return categorizer;
    }

    public boolean isOther() {
        return other;
    }

    public DimensionMemberType getDimensionMemberType() {
        return other ? DimensionMemberType.OTHER : DimensionMemberType.RANGE;
    }

    public String getName() {
        if (other) {
            return OTHER_NAME;
        }
        if (start instanceof java.util.Date && categorizer != null) {
            String pattern = com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory.getPatternWithoutTimezone(categorizer.getName());
            if (pattern != null) {
                return new java.text.SimpleDateFormat(pattern).format(start);
            }
        }
        return start == null ? "" : String.valueOf(start);
    }

    public Object getValue() {
        return start;
    }

    public String getLabel(Formatter formatter) {
        if (other) {
            return OTHER_NAME;
        }
        return formatter == null ? getName() : formatter.formatByCategorizer(start, categorizer);
    }

    public boolean isAll() {
        return false;
    }

    public boolean isMeasure() {
        return false;
    }

    /**
     * @return the dimension of the column the level is made from
     */
    public Dimension getDimension() {
        return dimension;
    }

    /**
     * @return true: a level made from a column has no levels below it in its dimension
     */
    public boolean isLastLevel() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
