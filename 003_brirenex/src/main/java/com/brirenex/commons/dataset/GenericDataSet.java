package com.brirenex.commons.dataset;

public interface GenericDataSet extends DataSet {
}
