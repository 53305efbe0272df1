/*
 * Memory data set that reports the type "null" and a row count of one, whatever rows it holds.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

public class NullDataSet extends MemoryDataSet {
    public static final String DATA_SET_TYPE = "null";
    private AbstractSemanticLayerDataSet source;

    @Override
    public String getDataSetType() {
        return DATA_SET_TYPE;
    }
    @Override
    public int getRowCount() {
        return 1;
    }
}
