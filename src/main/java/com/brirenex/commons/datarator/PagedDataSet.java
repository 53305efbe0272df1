package com.brirenex.commons.datarator;

/**
 * A page of a result: the offsets and sizes of the page along each axis.
 */
public interface PagedDataSet {

    /**
     * @return the number of entries of the page on each axis
     */
    int[] getPageSizes();
}
