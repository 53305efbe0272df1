package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;

public abstract class AbstractDataSetIterator implements DataSetIterator {
}
