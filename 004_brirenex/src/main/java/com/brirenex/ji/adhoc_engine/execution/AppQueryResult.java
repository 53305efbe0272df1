/*
 * Holds the linked query and working data set produced by one execution, and builds pagers on
 * demand that present that data in one of three shapes. Each ResultMode constant checks that the
 * linked query's type suits that shape before it builds its pager. getPager keeps one pager per
 * mode and reuses it on later calls. getDefaultPager picks the mode that matches the query type.
 * The pager map is transient, so after deserialization it is null and is recreated on first use.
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

public class AppQueryResult implements Serializable
{

    /**
     * The query the data came from; its type decides which ResultMode values can build a pager.
     */
    private LinkedQuery linkedQuery;
    private WorkingDataSet data;
    /**
     * Not serialized; getPager rebuilds it lazily when it is null.
     */
    private transient Map<ResultMode, ResultPager> cachedPagers;
    /**
     * Each constant throws IllegalStateException for an unsuitable query type and otherwise
     * returns a new pager for the same data.
     */
    public enum ResultMode {
        FLAT {
            @Override
            ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data)
            {
                // FLAT accepts two query types, so a MULTI_LEVEL_QUERY result can be paged both as
                // FLAT and as MULTI_LEVEL, giving two separate cached pagers over one data set.
                if (linkedQuery.getType() != AppQuery.QueryType.FLAT_QUERY && linkedQuery.getType() != AppQuery.QueryType.MULTI_LEVEL_QUERY)
                {
                    throw new IllegalStateException("Flat data can be prepared from flat or multi-level query");
                }

                // The working data set is flattened against the prepared query before paging.
                FlattenedWorkingDataSet flattenedDataSet = FlattenedWorkingDataSet.create(linkedQuery.getPreparedQuery(), data);
                return new FlattenedQueryResultPager(linkedQuery, flattenedDataSet);
            }
        },
        MULTI_LEVEL {
            @Override
            ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data)
            {
                if (linkedQuery.getType() != AppQuery.QueryType.MULTI_LEVEL_QUERY)
                {
                    throw new IllegalStateException("Multilevel data can be prepared just from multilevel query");
                }

                return new MultiLevelQueryResultPager(linkedQuery, data);

            }
        },
        MULTI_AXIS {
            @Override
            ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data)
            {
                if (linkedQuery.getType() != AppQuery.QueryType.MULTI_AXIS_QUERY)
                {
                    throw new IllegalStateException("Multi axes data can be prepared just from AppMultiAxisQuery");
                }

                // The cast requires the data to be a DimensionDataSet; the executor converts the
                // data that way for MULTI_AXIS_QUERY, and other data would throw
                // ClassCastException here.
                return new MultiDimensionQueryResultPager(linkedQuery, (DimensionDataSet)data);
            }
        };

        abstract ResultPager create(LinkedQuery linkedQuery, WorkingDataSet data);
    }


    public AppQueryResult(LinkedQuery linkedQuery, WorkingDataSet data) {
        cachedPagers = new WeakHashMap<ResultMode, ResultPager>();
        this.linkedQuery = linkedQuery;
        this.data = data;
    }

    public ResultPager getPager(ResultMode resultMode)
    {
        // Covers deserialized instances, where the transient map was not restored.
        if (cachedPagers == null)
        {
            cachedPagers = new WeakHashMap<ResultMode, ResultPager>();
        }
        // create specific pager on the fly and cache it
        if (cachedPagers.get(resultMode) ==  null)
        {
            // If create throws, nothing is cached, so the next call for that mode tries again.
            cachedPagers.put(resultMode, resultMode.create(linkedQuery, data));
        }
        return cachedPagers.get(resultMode);
    }

    public ResultPager getDefaultPager()
    {
        // Each of the three query types maps to exactly one mode, so FLAT is never the default for
        // a multi-level query even though it is allowed.
        if (linkedQuery.getType() == AppQuery.QueryType.FLAT_QUERY)
        {
            return getPager(ResultMode.FLAT);
        }
        else if (linkedQuery.getType() == AppQuery.QueryType.MULTI_LEVEL_QUERY)
        {
            return getPager(ResultMode.MULTI_LEVEL);
        }
        else if (linkedQuery.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY)
        {
            return getPager(ResultMode.MULTI_AXIS);
        }
        else
        {
            // Any other query type, including null, has no default pager.
            throw new IllegalStateException("Unable to get result pager for Query Type: " + linkedQuery.getType());
        }
    }

    public LinkedQuery getLinkedQuery() {
        return linkedQuery;
    }
}
