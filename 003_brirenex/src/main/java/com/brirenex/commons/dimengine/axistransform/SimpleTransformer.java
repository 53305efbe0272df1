package com.brirenex.commons.dimengine.axistransform;

public abstract class SimpleTransformer implements AxisTransformer {
}
