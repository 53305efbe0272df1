package com.brirenex.commons.dimengine;

public class Olap4jDimensionQueryLevel {
}
