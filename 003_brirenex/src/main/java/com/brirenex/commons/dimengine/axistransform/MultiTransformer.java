package com.brirenex.commons.dimengine.axistransform;

public class MultiTransformer implements AxisTransformer {
}
