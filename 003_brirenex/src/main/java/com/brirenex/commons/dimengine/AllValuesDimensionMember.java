package com.brirenex.commons.dimengine;

public class AllValuesDimensionMember implements DimensionMember {
}
