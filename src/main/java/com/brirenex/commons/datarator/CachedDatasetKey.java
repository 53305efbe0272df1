package com.brirenex.commons.datarator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache key of a data set: its definition as a map ("query", "filter", "groups", "sorts",
 * "maxRows" and, for data sets with parameters, "params"), so that data sets defined alike share
 * cached data.
 */
public class CachedDatasetKey extends LinkedHashMap<String, Object> {

    public static final String QUERY = "query";
    public static final String PARAMS = "params";

    /**
     * @return the text of the data set's query
     */
    public String getQuery() {
        Object query = get(QUERY);
        return query == null ? null : query.toString();
    }

    /**
     * @return the parameter values the data was fetched with, or null
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getParams() {
        return (Map<String, Object>) get(PARAMS);
    }
}
