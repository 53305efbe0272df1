package com.brirenex.commons.datarator;

public class WorkingDataSet extends AbstractDataSet {
}
