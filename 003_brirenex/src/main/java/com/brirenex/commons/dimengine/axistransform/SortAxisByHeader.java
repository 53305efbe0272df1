package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.SimpleAxisTransformation;

public class SortAxisByHeader extends SimpleAxisTransformation {
}
