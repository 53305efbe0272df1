package com.brirenex.commons.datarator;

public class ArrayDataSet extends AbstractDataSet {
}
