package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.GenericDataSet;

public abstract class AbstractGenericDataSet extends AbstractDataSet implements GenericDataSet {
}
