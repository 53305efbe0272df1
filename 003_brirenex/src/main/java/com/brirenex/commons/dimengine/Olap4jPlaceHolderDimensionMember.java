package com.brirenex.commons.dimengine;

public class Olap4jPlaceHolderDimensionMember extends Olap4jDimensionMember {
}
