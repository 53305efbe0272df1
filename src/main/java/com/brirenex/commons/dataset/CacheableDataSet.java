package com.brirenex.commons.dataset;

/**
 * A data set whose contents the data set cache can keep, under the key it gives.
 */
public interface CacheableDataSet extends DataSet {

    Object getCacheKey();

    DataSetCacheOptions getCacheOptions();
}
