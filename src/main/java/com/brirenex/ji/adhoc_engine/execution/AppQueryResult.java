/*
 * Wraps a linked query and its working data set and hands out pagers over that data in one of
 * three result modes. getDefaultPager picks the mode that matches the query type, and getPager
 * builds a pager for a mode on first request and reuses it afterwards. Each ResultMode constant
 * checks the query type before building its pager and throws IllegalStateException when the type
 * does not fit. Pagers live only in a transient map, so they are not serialized and are rebuilt on
 * demand.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.ji.adhoc.strategy.FlattenedWorkingDataSet;
import com.brirenex.ji.adhoc_engine.execution.paging.FlattenedQueryResultPager;
import com.brirenex.ji.adhoc_engine.execution.paging.MultiDimensionQueryResultPager;
import com.brirenex.ji.adhoc_engine.execution.paging.MultiLevelQueryResultPager;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.io.Serializable;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings("UnusedDeclaration")
public class AppQueryResult implements Serializable {
    private LinkedQuery linkedQuery;
    private WorkingDataSet data;

    /**
     * Being transient, this map is null after deserialization, which is why getPager recreates it
     * before use.
     */
    private transient Map<ResultMode, ResultPager> cachedPagers = new WeakHashMap<ResultMode, ResultPager>();

    public AppQueryResult(LinkedQuery linkedQuery, WorkingDataSet data) {
        this.linkedQuery = linkedQuery;
        this.data = data;
    }

    public ResultPager getPager(ResultMode resultMode) {
        if (cachedPagers == null) {
            cachedPagers = new WeakHashMap<ResultMode, ResultPager>();
        }
        // A pager is built once per mode: two getPager(FLAT) calls create one
        // FlattenedQueryResultPager and return that same instance both times.
        if (cachedPagers.get(resultMode) == null) {
            cachedPagers.put(resultMode, resultMode.create(linkedQuery, data));
        }
        return cachedPagers.get(resultMode);
    }

    // this method will return pager for data set in a natural representation. one dimension per column
    public ResultPager getDefaultPager() {
        if (linkedQuery.getType() == AppQuery.QueryType.FLAT_QUERY) {
            return getPager(ResultMode.FLAT);
        } else if (linkedQuery.getType() == AppQuery.QueryType.MULTI_LEVEL_QUERY) {
            return getPager(ResultMode.MULTI_LEVEL);
        } else if (linkedQuery.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY) {
            return getPager(ResultMode.MULTI_AXIS);
        }

        // Reached for any query type other than the three handled above, including a null type.
        throw new IllegalStateException("Unable to get result pager for Query Type: " + linkedQuery.getType());
    }

    public LinkedQuery getLinkedQuery() {
        return linkedQuery;
    }

    // available options for AppQueryResult (add necessary pagers here)
    public enum ResultMode {
        FLAT {
            ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data) {
                // FLAT accepts both flat and multi-level queries, so a multi-level result can be
                // paged either as levels through MULTI_LEVEL or flattened through FLAT.
                if (linkedQuery.getType() != AppQuery.QueryType.FLAT_QUERY && linkedQuery
                        .getType() != AppQuery.QueryType.MULTI_LEVEL_QUERY) {
                    throw new IllegalStateException("Flat data can be prepared from flat or multi-level query");
                }

                // The raw data is first reshaped into a flattened data set using the prepared
                // query and the app query, and only that reshaped set is paged.
                FlattenedWorkingDataSet flattenedDataSet = FlattenedWorkingDataSet
                        .create(linkedQuery.getPreparedQuery(), linkedQuery.getAppQuery(), data);

                return new FlattenedQueryResultPager(linkedQuery, flattenedDataSet);
            }

        }, MULTI_LEVEL {
            ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data) {

                if (linkedQuery.getType() != AppQuery.QueryType.MULTI_LEVEL_QUERY) {
                    throw new IllegalStateException("Multilevel data can be prepared just from multilevel query");
                }

                return new MultiLevelQueryResultPager(linkedQuery, data);
            }
        }, MULTI_AXIS {
            ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data) {

                if (linkedQuery.getType() != AppQuery.QueryType.MULTI_AXIS_QUERY) {
                    throw new IllegalStateException("Multi axes data can be prepared just from AppMultiAxisQuery");
                }

                // The cast requires the data of a multi-axis query to be a DimensionDataSet; any
                // other WorkingDataSet fails here with ClassCastException.
                return new MultiDimensionQueryResultPager(linkedQuery, (DimensionDataSet) data);
            }
        };

        /**
         * Each constant implements this; it is package-private, so it is reached through getPager.
         */
        abstract ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data);
    }
}
