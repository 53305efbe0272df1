/*
 * Wraps a map of values as a paged data set whose page sizes are a zero-filled array with one slot
 * per map entry.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.commons.datarator.PagedDataSet;

import java.util.Map;

public class ValuesPagedDataSet implements PagedDataSet {
    private Map values;

    public ValuesPagedDataSet(Map values) {
        this.values = values;
    }

    public Map getValues() {
        return values;
    }

    public int[] getPageSizes() {
        return new int[values.size()];
    }

}
