package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

/**
 * Applies an axis transformation to the tree of an axis of a crosstab.
 */
public interface AxisTransformer {

    AxisTransformation getTransformation();

    void setDimensionDataSet(DimensionDataSet dimensionDataSet);

    void setAxis(QueryAxis axis);

    /**
     * Transforms the children of the node and of every node below it.
     */
    void transformRecursively(TreeNode root);
}
