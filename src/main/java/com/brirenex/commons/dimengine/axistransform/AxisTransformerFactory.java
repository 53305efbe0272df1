/*
 * Maps an axis transformation to the transformer that runs it. A chain gets a MultiTransformer
 * that holds one simple transformer per link, in the chain's order. A single transformation gets
 * its own simple transformer.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.AxisTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the transformer of an axis transformation.
 */
public class AxisTransformerFactory {

    public AxisTransformer getTransformer(AxisTransformation transformation) {
        if (transformation instanceof MultiTransform) {
            List<SimpleTransformer> transformers = new ArrayList<SimpleTransformer>();
            for (AxisTransformation t : ((MultiTransform) transformation).getTransformations()) {
                transformers.add(getSimpleTransformer(t));
            }
            return new MultiTransformer((MultiTransform) transformation, transformers);
        }
        return getSimpleTransformer(transformation);
    }

    protected SimpleTransformer getSimpleTransformer(AxisTransformation transformation) {
        // TopOrBottomN extends SortAxisByMeasure, so it must be tested first; otherwise a top or
        // bottom N would get a plain sort and never be cut.
        if (transformation instanceof TopOrBottomN) {
            return new TopOrBottomNTransformer((TopOrBottomN) transformation);
        }
        if (transformation instanceof SortAxisByMeasure) {
            return new SortByMeasureTransformer((SortAxisByMeasure) transformation);
        }
        if (transformation instanceof SortAxisByHeader) {
            return new SortByHeaderTransformer((SortAxisByHeader) transformation);
        }
        // Anything else ends here, including null.
        throw new IllegalArgumentException("no transformer for " + transformation);
    }
}
