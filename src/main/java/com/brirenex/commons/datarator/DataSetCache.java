package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.query.Query;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the rows of data sets, keyed by what defines them, so that views built on the same data
 * fetch it once; hands out working data sets over the kept rows.
 */
public interface DataSetCache {

    /**
     * Fetches the data set's rows unless they are kept already (under the given key together with
     * the data set's own cache key, or the latter alone when the key is null).
     */
    WorkingDataSet getWorkingDataSet(CacheableDataSet dataSet, CachedData.StateListener listener, Object key) throws DataSetException;

    WorkingDataSet getWorkingDataSet(CacheableDataSet dataSet, CachedData.StateListener listener, Object key, Query executionQuery) throws DataSetException;

    CachedData getDataSet(String id);

    Collection<CachedData> getDataSets();

    void deleteDataSet(String id);

    void cancelQuery(String id);

    void clear();

    void saveDiagnosticCache(CachedData data, Object key);

    CachedData getDiagnosticCache(Object key);

    void clearDiagnosticCache(List<Serializable> keys);
}
