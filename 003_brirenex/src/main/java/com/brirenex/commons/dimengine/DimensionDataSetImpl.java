package com.brirenex.commons.dimengine;

public class DimensionDataSetImpl implements DimensionDataSet {
}
