package com.brirenex.commons.dimengine;

public class RangeDimensionMember implements DimensionMember {
}
