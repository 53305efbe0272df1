package com.brirenex.commons.dimengine.axistransform;

public class AxisTransformerFactory {
}
