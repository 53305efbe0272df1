/*
 * Holds an ordered list of single axis transformations and acts as one transformation. Each query
 * method (field names, name, sources, checks) folds over the list, and each setter (sources, axis,
 * measure renames) is pushed down to every element. Chains are flattened and nulls dropped as
 * elements are added through the constructors or merge. The static visit walks any transformation
 * down to its single parts in the same order.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A chain of transformations applied one after the other.
 */
public class MultiTransform implements AxisTransformation, Serializable {

    /**
     * Called for every single transformation of a (possibly chained) transformation.
     */
    public interface TransformationVisitor {
        void visit(AxisTransformation transformation);
    }

    /**
     * Order matters: the factory builds the transformers in this order, and equals and hashCode
     * compare the list element by element.
     */
    private List<SimpleAxisTransformation> transformations = new ArrayList<SimpleAxisTransformation>();
    /**
     * Not serialized; after deserialization getAxis gives null until setAxis is called.
     */
    private transient QueryAxis axis;

    public MultiTransform() {
    }

    public MultiTransform(AxisTransformation[] transformations) {
        for (AxisTransformation t : transformations) {
            add(t);
        }
    }

    /**
     * A chain contributes its elements rather than itself, and a null is skipped. Anything else
     * must be a SimpleAxisTransformation, or the cast throws ClassCastException.
     */
    private void add(AxisTransformation t) {
        if (t instanceof MultiTransform) {
            transformations.addAll(((MultiTransform) t).getTransformations());
        } else if (t != null) {
            transformations.add((SimpleAxisTransformation) t);
        }
    }

    @EasyXML.MapToElement
    public List<SimpleAxisTransformation> getTransformations() {
        return transformations;
    }

    public Set<String> getFieldNamesUsed() {
        // The LinkedHashSet drops repeated names and keeps the order in which elements first use
        // them.
        Set<String> names = new LinkedHashSet<String>();
        for (AxisTransformation t : transformations) {
            names.addAll(t.getFieldNamesUsed());
        }
        return names;
    }

    /**
     * @return the names of the transformations of the chain, separated by commas
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        for (AxisTransformation t : transformations) {
            // Example: elements named a and b give "a,b". A single element gives its name with no
            // comma.
            sb.append(sb.length() == 0 ? "" : ",").append(t.getName());
        }
        return sb.toString();
    }

    public ImmutableSet<SourceDescriptor> getSources() {
        ImmutableSet.Builder<SourceDescriptor> sources = ImmutableSet.builder();
        for (AxisTransformation t : transformations) {
            sources.addAll(t.getSources());
        }
        return sources.build();
    }

    /**
     * Each transformation of the chain takes the sources of its own levels.
     */
    public void setSources(Set<SourceDescriptor> sources) {
        for (AxisTransformation t : transformations) {
            t.setSources(sources);
        }
    }

    public void checkSources() {
        for (AxisTransformation t : transformations) {
            t.checkSources();
        }
    }

    public AxisTransformation merge(AxisTransformation other) {
        // Builds a new chain from a copy of this list, so this chain is left unchanged while the
        // element objects are shared. A null other yields a plain copy, and a chain other is
        // appended flattened.
        MultiTransform result = new MultiTransform(transformations.toArray(new AxisTransformation[0]));
        result.add(other);
        return result;
    }

    @Override
    public void updateTransformationPath(String oldMeasureName, String newMeasureName) {
        for (AxisTransformation t : transformations) {
            t.updateTransformationPath(oldMeasureName, newMeasureName);
        }
    }

    public QueryAxis getAxis() {
        return axis;
    }

    public void setAxis(QueryAxis axis) {
        this.axis = axis;
        for (AxisTransformation t : transformations) {
            t.setAxis(axis);
        }
    }

    /**
     * Calls the visitor for each single transformation of the given one (itself when not chained).
     */
    public static void visit(AxisTransformation transformation, TransformationVisitor visitor) {
        // Recursion means a chain inside a chain is still reached element by element. A null
        // transformation calls the visitor zero times.
        if (transformation instanceof MultiTransform) {
            for (AxisTransformation t : ((MultiTransform) transformation).getTransformations()) {
                visit(t, visitor);
            }
        } else if (transformation != null) {
            visitor.visit(transformation);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiTransform && transformations.equals(((MultiTransform) o).transformations);
    }

    @Override
    public int hashCode() {
        return transformations.hashCode();
    }

    @Override
    public String toString() {
        return "MultiTransform" + Arrays.toString(transformations.toArray());
    }
}
