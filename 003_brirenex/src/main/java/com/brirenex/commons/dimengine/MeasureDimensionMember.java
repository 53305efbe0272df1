package com.brirenex.commons.dimengine;

public class MeasureDimensionMember implements DimensionMember {
}
