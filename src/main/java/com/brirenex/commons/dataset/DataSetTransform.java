package com.brirenex.commons.dataset;

/**
 * A named change that reads one data set and writes into another (for example a copy).
 */
public interface DataSetTransform {

    String getType();

    /**
     * @return a message when the transform could not be applied, else null
     */
    String apply(DataSet src, DataSet target);

    String apply(DataSet src, DataSet target, Object which);
}
