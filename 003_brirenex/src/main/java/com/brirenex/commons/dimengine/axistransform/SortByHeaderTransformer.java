package com.brirenex.commons.dimengine.axistransform;

public class SortByHeaderTransformer extends SimpleTransformer {
}
