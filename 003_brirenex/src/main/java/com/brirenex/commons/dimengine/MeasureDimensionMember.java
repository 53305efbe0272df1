package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dimengine.formatting.Formatter;

/**
 * A measure on the measures level of an axis.
 */
public class MeasureDimensionMember implements DimensionMember {

    private final ColumnInfo measure;

    public MeasureDimensionMember(ColumnInfo measure) {
        this.measure = measure;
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
        return measure.getDisplay() != null ? measure.getDisplay() : measure.getName();
    }

    public boolean isAll() {
        return false;
    }

    public boolean isMeasure() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
