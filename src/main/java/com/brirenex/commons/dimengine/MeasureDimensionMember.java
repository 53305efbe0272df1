/*
 * Wraps a measure column as a crosstab member: its name and its value are both the column name,
 * its label prefers the column's display text, and it reports itself as a measure on a last level
 * with no categorizer.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dimengine.formatting.Formatter;

/**
 * A measure on the measures level of an axis.
 */
public class MeasureDimensionMember implements DimensionMember {

    private final ColumnInfo measure;
    private final Dimension dimension;

    public MeasureDimensionMember(ColumnInfo measure) {
        this.measure = measure;
        // The dimension is built once from the column's name and type, so getDimension returns the
        // same object on every call.
        this.dimension = new ColumnBasedDimensionImpl(measure.getName(), measure.getType());
    }

    public ColumnInfo getMeasure() {
        return measure;
    }

    public DimensionMemberType getDimensionMemberType() {
        return DimensionMemberType.MEASURE;
    }

    public String getName() {
        return measure.getName();
    }

    public Object getValue() {
        return measure.getName();
    }

    public String getLabel(Formatter formatter) {
        // The formatter is ignored: a measure with display "Revenue" and name "rev" is labelled
        // Revenue, and with a null display it is labelled rev.
        return measure.getDisplay() != null ? measure.getDisplay() : measure.getName();
    }

    public boolean isAll() {
        return false;
    }

    public boolean isMeasure() {
        return true;
    }

    public Categorizer getCategorizer() {
        return null;
    }

    /**
     * @return the measure as a dimension: its name and type
     */
    public Dimension getDimension() {
        return dimension;
    }

    public boolean isLastLevel() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
