package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.SimpleAxisTransformation;

public class SortAxisByMeasure extends SimpleAxisTransformation {
}
