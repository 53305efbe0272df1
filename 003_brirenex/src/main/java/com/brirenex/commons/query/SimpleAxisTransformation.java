package com.brirenex.commons.query;

import com.brirenex.commons.dimengine.axistransform.MultiTransform;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * One transformation on its own (not a chain). Merging yields a MultiTransform.
 */
public abstract class SimpleAxisTransformation implements AxisTransformation, Serializable {

    private transient QueryAxis axis;

    public QueryAxis getAxis() {
        return axis;
    }

    public void setAxis(QueryAxis axis) {
        this.axis = axis;
    }

    public Set<String> getFieldNamesUsed() {
        return new HashSet<String>();
    }

    public AxisTransformation merge(AxisTransformation other) {
        if (other == null) {
            return this;
        }
        return new MultiTransform(new AxisTransformation[] {this, other});
    }
}
