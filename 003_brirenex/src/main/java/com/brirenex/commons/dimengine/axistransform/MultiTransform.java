package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.AxisTransformation;

public class MultiTransform implements AxisTransformation {
}
