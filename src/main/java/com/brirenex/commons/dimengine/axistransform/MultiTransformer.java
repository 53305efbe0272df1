/*
 * Runs a chain by handing the same dataset and axis to each of its simple transformers, then
 * letting each one walk the whole tree in turn. A later transformer therefore sees the tree as the
 * earlier ones left it; for instance, a sort after a top N cut reorders only the kept members.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the transformations of a chain one after the other.
 */
public class MultiTransformer implements AxisTransformer {

    private final MultiTransform transformation;
    /**
     * A copy of the list passed in. getOtherTransformers returns this list itself, not a copy.
     */
    private final List<SimpleTransformer> otherTransformers = new ArrayList<SimpleTransformer>();

    public MultiTransformer(MultiTransform transformation, List<SimpleTransformer> transformers) {
        this.transformation = transformation;
        this.otherTransformers.addAll(transformers);
    }

    public AxisTransformation getTransformation() {
        return transformation;
    }

    /**
     * @return the transformers of the chain, in order
     */
    public List<SimpleTransformer> getOtherTransformers() {
        return otherTransformers;
    }

    public void setDimensionDataSet(DimensionDataSet dimensionDataSet) {
        for (SimpleTransformer t : otherTransformers) {
            t.setDimensionDataSet(dimensionDataSet);
        }
    }

    public void setAxis(QueryAxis axis) {
        for (SimpleTransformer t : otherTransformers) {
            t.setAxis(axis);
        }
    }

    public void transformRecursively(TreeNode root) {
        for (SimpleTransformer t : otherTransformers) {
            t.transformRecursively(root);
        }
    }
}
