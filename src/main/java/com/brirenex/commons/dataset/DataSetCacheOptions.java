package com.brirenex.commons.dataset;

import java.io.Serializable;

/**
 * How a data set uses the data set cache: whether cached results are refreshed or pushed (fetched
 * again), how long they live, whether they are staged or prefetched, and whether they are collected
 * for diagnostics (with the key of the diagnosed copy).
 */
public class DataSetCacheOptions implements Serializable {

    private boolean useCache = true;
    private boolean refresh;
    private boolean push;
    private Boolean stage = Boolean.FALSE;
    private int timeToLive;
    private int timeToIdle;
    private boolean prefetch;
    private int prefetchMinutes;
    private boolean collected;
    private boolean diagnosed;
    private Object diagnosedStageKey;

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public Boolean getStage() {
        return stage;
    }

    public void setStage(Boolean stage) {
        this.stage = stage == null ? Boolean.FALSE : stage;
    }

    /**
     * @return seconds a cached result lives, 0 for the cache's default
     */
    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * @return seconds an unused cached result is kept, 0 for the cache's default
     */
    public int getTimeToIdle() {
        return timeToIdle;
    }

    public void setTimeToIdle(int timeToIdle) {
        this.timeToIdle = timeToIdle;
    }

    public boolean isPrefetch() {
        return prefetch;
    }

    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    public int getPrefetchMinutes() {
        return prefetchMinutes;
    }

    public void setPrefetchMinutes(int prefetchMinutes) {
        this.prefetchMinutes = prefetchMinutes;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isDiagnosed() {
        return diagnosed;
    }

    public void setDiagnosed(boolean diagnosed) {
        this.diagnosed = diagnosed;
    }

    public Object getDiagnosedStageKey() {
        return diagnosedStageKey;
    }

    public void setDiagnosedStageKey(Object diagnosedStageKey) {
        this.diagnosedStageKey = diagnosedStageKey;
    }

    /**
     * Copies the given options into these.
     */
    public void accept(DataSetCacheOptions other) {
        if (other == null) {
            return;
        }
        useCache = other.useCache;
        refresh = other.refresh;
        push = other.push;
        stage = other.stage;
        timeToLive = other.timeToLive;
        timeToIdle = other.timeToIdle;
        prefetch = other.prefetch;
        prefetchMinutes = other.prefetchMinutes;
        collected = other.collected;
        diagnosed = other.diagnosed;
        diagnosedStageKey = other.diagnosedStageKey;
    }
}
