package com.brirenex.ji.adhoc.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.QueryKey;

import java.util.List;

/**
 * The aggregate columns worked out for a query, kept under the query's key; a clean start of the
 * query drops them.
 */
public class AggregateColumnCacheStore {

    private final Cache<QueryKey, List<ColumnInfo>> columns = CacheBuilder.newBuilder().maximumSize(100).build();

    public void removeColumns(QueryKey key) {
        columns.invalidate(key);
    }
}
