package com.brirenex.commons.dimengine;

public class Olap4jAllDimensionMember extends Olap4jDimensionMember {
}
