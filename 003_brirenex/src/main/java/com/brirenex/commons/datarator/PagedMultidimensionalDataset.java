package com.brirenex.commons.datarator;

public class PagedMultidimensionalDataset implements PagedDataSet {
}
