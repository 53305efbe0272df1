package com.brirenex.commons.datarator;

/**
 * A page of a crosstab: offsets and sizes along the column and row axes.
 */
public class PagedMultidimensionalDataset implements PagedDataSet {

    public static final int COLUMN_AXIS = 0;
    public static final int ROW_AXIS = 1;

    private final int[] offsets;
    private final int[] pageSizes;

    public PagedMultidimensionalDataset(int[] offsets, int[] pageSizes) {
        this.offsets = offsets;
        this.pageSizes = pageSizes;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public int[] getPageSizes() {
        return pageSizes;
    }
}
