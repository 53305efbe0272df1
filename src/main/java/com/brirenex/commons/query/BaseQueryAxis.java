/*
 * Mutable state of one query axis: its name, its visible levels in order, the set of toggled node
 * paths and an optional transformation. The copy constructor duplicates the level list and the
 * node set but shares the level objects and the transformation. equals compares all four parts,
 * while hashCode uses three of them.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds what every query axis has: its name, visible levels, toggled (expanded or collapsed) node
 * paths and transformation.
 */
public class BaseQueryAxis implements QueryAxis, Serializable {

    private AxisName axisName;
    private List<QueryLevel> visibleLevels = new ArrayList<QueryLevel>();
    private Set<String> toggledNodes = new HashSet<String>();
    private AxisTransformation transform;

    public BaseQueryAxis(AxisName axisName) {
        this.axisName = axisName;
    }

    public BaseQueryAxis(BaseQueryAxis from) {
        this.axisName = from.getAxisName();
        // The list and the set are new containers, so adding or removing items on the copy leaves
        // the original unchanged.
        this.visibleLevels = new ArrayList<QueryLevel>(from.getVisibleLevels());
        this.toggledNodes = new HashSet<String>(from.getToggledNodes());
        this.transform = from.getTransformation();
    }

    public AxisName getAxisName() {
        return axisName;
    }

    public List<QueryLevel> getVisibleLevels() {
        return visibleLevels;
    }

    public void setVisibleLevels(List<QueryLevel> visibleLevels) {
        this.visibleLevels = visibleLevels;
    }

    public Set<String> getToggledNodes() {
        return toggledNodes;
    }

    public void setToggledNodes(Set<String> toggledNodes) {
        // A null set becomes empty, so this setter never stores null.
        this.toggledNodes = toggledNodes == null ? new HashSet<String>() : toggledNodes;
    }

    public AxisTransformation getTransformation() {
        return transform;
    }

    public void setTransform(AxisTransformation transform) {
        this.transform = transform;
    }

    public boolean hasTopNBottomNTransform() {
        // The one-element array lets the anonymous visitor set a flag that this method then reads.
        // The flag turns true when any transformation handed to the visitor is a TopOrBottomN.
        final boolean[] found = {false};
        MultiTransform.visit(transform, new MultiTransform.TransformationVisitor() {
            public void visit(AxisTransformation transformation) {
                if (transformation instanceof TopOrBottomN) {
                    found[0] = true;
                }
            }
        });
        return found[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseQueryAxis that = (BaseQueryAxis) o;
        // Axis names are enum constants, so they are compared by identity.
        return axisName == that.axisName
                && visibleLevels.equals(that.visibleLevels)
                && toggledNodes.equals(that.toggledNodes)
                && (transform == null ? that.transform == null : transform.equals(that.transform));
    }

    @Override
    public int hashCode() {
        // The transform is left out of the hash. Axes that are equal still hash equally, because
        // equals also requires the transforms to match.
        int result = axisName == null ? 0 : axisName.hashCode();
        result = 31 * result + visibleLevels.hashCode();
        result = 31 * result + toggledNodes.hashCode();
        return result;
    }
}
