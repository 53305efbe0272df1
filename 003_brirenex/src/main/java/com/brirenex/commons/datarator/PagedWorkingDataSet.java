package com.brirenex.commons.datarator;

public class PagedWorkingDataSet extends WorkingDataSet implements PagedDataSet {
}
