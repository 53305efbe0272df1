/*
 * Holds ResultPager instances keyed by PagingKey, with operations to get, put, update or remove
 * one entry, or to clear them all.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

public interface PagingCache {

    void removeAll();

    com.brirenex.ji.adhoc_engine.execution.paging.ResultPager getElement(PagingKey pagingKey);

    void removeElement(PagingKey pagingKey);

    void updateElement(PagingKey pagingKey, com.brirenex.ji.adhoc_engine.execution.paging.ResultPager pager);

    void putElement(PagingKey pagingKey, com.brirenex.ji.adhoc_engine.execution.paging.ResultPager pager);
}
