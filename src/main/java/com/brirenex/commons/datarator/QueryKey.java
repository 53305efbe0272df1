package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * The key of the results cached for a query: the query's key string. Two keys of the same string
 * are equal.
 */
public class QueryKey implements Serializable {

    private final String queryString;

    public QueryKey(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryKey)) return false;
        QueryKey that = (QueryKey) o;
        return queryString == null ? that.queryString == null : queryString.equals(that.queryString);
    }

    @Override
    public int hashCode() {
        return queryString == null ? 0 : queryString.hashCode();
    }

    @Override
    public String toString() {
        return queryString;
    }
}
