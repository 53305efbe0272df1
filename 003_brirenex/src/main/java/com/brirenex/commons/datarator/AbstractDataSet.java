package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;

public abstract class AbstractDataSet implements DataSet {
}
