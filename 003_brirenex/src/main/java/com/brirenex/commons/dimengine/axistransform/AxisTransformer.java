package com.brirenex.commons.dimengine.axistransform;

public interface AxisTransformer {
}
