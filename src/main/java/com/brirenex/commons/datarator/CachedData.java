/*
 * Holds one fetch of a data set's rows as Object arrays, with its column list, fetch state and use
 * statistics. fetch moves the state from WaitingForResults through FetchingResults to Complete,
 * Cancelled or Error, and setState announces each change to listeners. cancel raises a flag the
 * fetch loop checks per row. DataSetCacheImpl reads the created and last-used times to expire
 * entries.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The rows of a data set as fetched once and kept in the data set cache, with the state of the
 * fetch and usage statistics. Listeners hear every state change.
 */
public class CachedData implements Serializable {

    public enum State {
        WaitingForResults,
        FetchingResults,
        Complete,
        Cancelled,
        Error
    }

    /**
     * Hears the state changes of cached data.
     */
    public interface StateListener {

        /**
         * @return true when the listener is done and need not hear further changes
         */
        boolean stateChanged(CachedData cachedData, State newState);
    }

    private final String id = UUID.randomUUID().toString();
    private final Object cacheKey;
    private final List<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * volatile so other threads see changes made during fetch without locking.
     */
    private volatile State state = State.WaitingForResults;
    private transient Throwable throwable;
    /**
     * transient, so it is null after deserialization; addStateListener recreates it and setState
     * treats null as empty.
     */
    private transient List<StateListener> listeners = new ArrayList<StateListener>();
    private final long createdTime = System.currentTimeMillis();
    private long lastUsedTime = createdTime;
    private long queryTime;
    private long fetchTime;
    private int timesUsed;
    /**
     * Written by cancel on another thread and read by the fetch loop, hence volatile.
     */
    private volatile boolean cancelRequested;

    public CachedData(Object cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getId() {
        return id;
    }

    public Object getCacheKey() {
        return cacheKey;
    }

    public State getState() {
        return state;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isComplete() {
        return state == State.Complete;
    }

    public synchronized void addStateListener(StateListener listener) {
        if (listener != null) {
            if (listeners == null) listeners = new ArrayList<StateListener>();
            listeners.add(listener);
        }
    }

    protected void setState(State newState) {
        // Listeners are copied under the lock and called outside it, so a callback does not run
        // under this object's monitor; one returning true is removed afterwards.
        this.state = newState;
        List<StateListener> current;
        synchronized (this) {
            current = listeners == null ? new ArrayList<StateListener>() : new ArrayList<StateListener>(listeners);
        }
        for (StateListener l : current) {
            if (l.stateChanged(this, newState)) {
                synchronized (this) {
                    listeners.remove(l);
                }
            }
        }
    }

    /**
     * Reads every row of the data set (up to maxRows) into this cache entry.
     */
    public void fetch(DataSet source, int maxRows) throws DataSetException {
        long start = System.currentTimeMillis();
        setState(State.FetchingResults);
        DataSetIterator it = null;
        try {
            it = source.getIterator();
            queryTime = System.currentTimeMillis() - start;
            columnInfoList.clear();
            // Columns come from the iterator when it reports them, else from the data set; each
            // row is read by index into an array that wide.
            columnInfoList.addAll(it.getColumnInfoList() != null ? it.getColumnInfoList() : source.getColumnInfoList());
            int width = columnInfoList.size();
            // Ends on cancellation, at maxRows or when rows run out; e.g. maxRows 100 over 250
            // rows keeps 100 and still ends Complete.
            while (!cancelRequested && rows.size() < maxRows && it.next()) {
                Object[] row = new Object[width];
                for (int i = 0; i < width; i++) {
                    row[i] = it.getObject(i);
                }
                rows.add(row);
            }
            fetchTime = System.currentTimeMillis() - start;
            setState(cancelRequested ? State.Cancelled : State.Complete);
        } catch (DataSetException e) {
            // Errors are recorded and announced before being rethrown, runtime ones wrapped, and
            // finally closes the iterator on every path.
            throwable = e;
            setState(State.Error);
            throw e;
        } catch (RuntimeException e) {
            throwable = e;
            setState(State.Error);
            throw new DataSetException(e);
        } finally {
            if (it != null) it.close();
        }
    }

    public void cancel() {
        cancelRequested = true;
        // During a fetch the state is left for fetch to set once its loop sees the flag.
        if (state == State.WaitingForResults) {
            setState(State.Cancelled);
        }
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

    public int getColumnIndex(String name) {
        for (int i = 0; i < columnInfoList.size(); i++) {
            if (columnInfoList.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    public List<Object[]> getRows() {
        // Refreshes the last-used time without counting a use; used does both.
        touch();
        return rows;
    }

    /**
     * @return the values of a row by column name
     */
    public Map<String, Object> toMap(Object[] row) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Values match columns by position; a repeated column name keeps the later value.
        for (int i = 0; i < columnInfoList.size(); i++) m.put(columnInfoList.get(i).getName(), row[i]);
        return m;
    }

    public int getRowCount() {
        return rows.size();
    }

    private synchronized void touch() {
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * Counts one more use of the entry.
     */
    public synchronized void used() {
        timesUsed++;
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * @return an estimate of the memory the rows take
     */
    public long getBytesUsed() {
        long bytes = 0;
        for (Object[] row : rows) {
            // Rough estimate: 16 per row plus 8 per slot, strings 40 plus 2 per char, other
            // non-nulls 24; e.g. {"abc", 5} gives 16+16+46+24 = 102.
            bytes += 16 + 8L * row.length;
            for (Object o : row) {
                if (o instanceof String) bytes += 40 + 2L * ((String) o).length();
                else if (o != null) bytes += 24;
            }
        }
        return bytes;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    public int getTimesUsed() {
        return timesUsed;
    }
}
