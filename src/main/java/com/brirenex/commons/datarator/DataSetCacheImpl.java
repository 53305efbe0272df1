/*
 * Keeps CachedData entries keyed by each data set's cache key, with per-key lifetimes and a
 * separate diagnostic map. getWorkingDataSet expires stale entries and reuses or creates the entry
 * under the cache lock. It then fetches outside that lock while holding the entry's own lock, and
 * wraps the entry in a WorkingDataSet. Deleting, clearing and cancelling go through
 * CachedData.cancel.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data set cache held in memory. Entries are kept by key until deleted, cleared or (with a
 * time to live / to idle in the data set's cache options) expired.
 */
public class DataSetCacheImpl implements DataSetCache {

    private final Map<Object, CachedData> byKey = new LinkedHashMap<Object, CachedData>();
    /**
     * Time to live and time to idle in seconds, recorded only for data sets with cache options;
     * keys missing here never expire.
     */
    private final Map<Object, Integer[]> lifetimes = new LinkedHashMap<Object, Integer[]>();
    private final Map<Object, CachedData> diagnostic = new LinkedHashMap<Object, CachedData>();
    /**
     * Caps each fetch together with the data set's own limit.
     */
    private int maxRows = Integer.MAX_VALUE;

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public WorkingDataSet getWorkingDataSet(CacheableDataSet dataSet, CachedData.StateListener listener, Object key) throws DataSetException {
        return getWorkingDataSet(dataSet, listener, key, null);
    }

    public WorkingDataSet getWorkingDataSet(CacheableDataSet dataSet, CachedData.StateListener listener, Object key, Query executionQuery) throws DataSetException {
        // The given key (e.g. a staged data set's) is coarser than the data set's own: rows are kept under both, in the
        // data set's key (its query and params, which the cache page and the audit read) with the given one added.
        Object cacheKey = dataSet.getCacheKey();
        if (key != null) {
            CachedDatasetKey keyed = new CachedDatasetKey();
            // With an extra key the data set's cache key must be a Map; its entries are copied and
            // the key added under "key".
            keyed.putAll((Map<String, Object>) cacheKey);
            keyed.put("key", key);
            cacheKey = keyed;
        }
        boolean refresh = dataSet.getCacheOptions() != null
                && (dataSet.getCacheOptions().isRefresh() || dataSet.getCacheOptions().isPush());
        CachedData data;
        boolean fetch = false;
        synchronized (this) {
            expire();
            data = byKey.get(cacheKey);
            // A missing entry, a refresh or push request, or an earlier Error or Cancelled fetch
            // creates a new entry replacing the old one.
            if (data == null || refresh || data.getState() == CachedData.State.Error || data.getState() == CachedData.State.Cancelled) {
                data = new CachedData(cacheKey);
                byKey.put(cacheKey, data);
                if (dataSet.getCacheOptions() != null) {
                    lifetimes.put(cacheKey, new Integer[] {dataSet.getCacheOptions().getTimeToLive(), dataSet.getCacheOptions().getTimeToIdle()});
                }
                fetch = true;
            }
        }
        data.addStateListener(listener);
        // Fetching outside the cache lock keeps other keys usable; the entry's lock makes a second
        // caller for this key wait in the else branch until the fetch ends, then hear the current
        // state.
        if (fetch) {
            synchronized (data) {
                // A negative data set limit means unlimited; e.g. cache cap 1000 with limit -1
                // fetches at most 1000 rows, with limit 50 at most 50.
                data.fetch(dataSet, Math.min(maxRows, dataSet.getMaxRows() < 0 ? Integer.MAX_VALUE : dataSet.getMaxRows()));
            }
        } else {
            synchronized (data) {
                if (listener != null) listener.stateChanged(data, data.getState());
            }
        }
        data.used();
        WorkingDataSet wds = new WorkingDataSet(data);
        wds.setExecutionQuery(executionQuery);
        if (dataSet instanceof com.brirenex.commons.dataset.GenericDataSet) {
            wds.setSource((com.brirenex.commons.dataset.GenericDataSet) dataSet);
        }
        return wds;
    }

    /**
     * Drops the entries whose time to live or to idle (in seconds) has passed.
     */
    protected synchronized void expire() {
        long now = System.currentTimeMillis();
        List<Object> expired = new ArrayList<Object>();
        for (Map.Entry<Object, CachedData> e : byKey.entrySet()) {
            Integer[] life = lifetimes.get(e.getKey());
            if (life == null) continue;
            CachedData d = e.getValue();
            // Limits of zero or less are off; e.g. a time to live of 60 drops the entry 60000 ms
            // after creation, a time to idle of 60 after 60000 ms unused.
            if ((life[0] > 0 && now - d.getCreatedTime() > life[0] * 1000L)
                    || (life[1] > 0 && now - d.getLastUsedTime() > life[1] * 1000L)) {
                expired.add(e.getKey());
            }
        }
        for (Object k : expired) {
            byKey.remove(k);
            lifetimes.remove(k);
        }
    }

    public synchronized CachedData getDataSet(String id) {
        // Linear scan by id, without expiring entries first.
        for (CachedData d : byKey.values()) {
            if (d.getId().equals(id)) return d;
        }
        return null;
    }

    public synchronized Collection<CachedData> getDataSets() {
        expire();
        return new ArrayList<CachedData>(byKey.values());
    }

    public synchronized void deleteDataSet(String id) {
        CachedData d = getDataSet(id);
        if (d != null) {
            // Cancelled before removal so a running fetch stops at its next row.
            d.cancel();
            byKey.remove(d.getCacheKey());
            lifetimes.remove(d.getCacheKey());
        }
    }

    public void cancelQuery(String id) {
        CachedData d = getDataSet(id);
        if (d != null) d.cancel();
    }

    public synchronized void clear() {
        // Diagnostic entries survive; only clearDiagnosticCache removes them.
        for (CachedData d : byKey.values()) d.cancel();
        byKey.clear();
        lifetimes.clear();
    }

    public synchronized void saveDiagnosticCache(CachedData data, Object key) {
        diagnostic.put(key, data);
    }

    public synchronized CachedData getDiagnosticCache(Object key) {
        return diagnostic.get(key);
    }

    public synchronized void clearDiagnosticCache(List<java.io.Serializable> keys) {
        for (Object k : keys) diagnostic.remove(k);
    }

    /**
     * @return a duration in milliseconds as text, e.g. "1h 2m 3s"
     */
    public static String printInterval(long millis) {
        // Whole seconds only; e.g. 3723000 ms gives "1h 2m 3s", 3600000 gives "1h 0m 0s", 59000
        // gives "59s".
        long s = millis / 1000;
        StringBuilder sb = new StringBuilder();
        if (s >= 3600) sb.append(s / 3600).append("h ");
        if (s >= 60) sb.append((s % 3600) / 60).append("m ");
        sb.append(s % 60).append("s");
        return sb.toString();
    }
}
