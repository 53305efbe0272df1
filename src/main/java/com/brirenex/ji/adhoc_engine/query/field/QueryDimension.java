package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;

import java.util.ArrayList;
import java.util.List;

/**
 * The levels of one axis that come from the same dimension, in axis order. LevelAxis builds them
 * under the id its dimension id strategy gives.
 */
public class QueryDimension implements AppQueryAware {
    private AppQuery query;
    private String id;
    private List<QueryLevel> levels = new ArrayList<QueryLevel>();

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The dimension name: the one of the first level, or the id when there are no levels.
     */
    public String getName() {
        QueryLevel first = getFirstLevel();
        return first != null ? first.getDimensionName() : id;
    }

    public List<QueryLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<QueryLevel> levels) {
        this.levels = levels != null ? levels : new ArrayList<QueryLevel>();
    }

    public QueryLevel getFirstLevel() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    /**
     * The measures dimension holds only the aggregations level.
     */
    public boolean isMeasure() {
        QueryLevel first = getFirstLevel();
        return first instanceof QueryLevel.LevelAggregationsRef;
    }

    public String getCategorizer() {
        QueryLevel first = getFirstLevel();
        return first != null ? first.getCategorizer() : null;
    }

    public boolean isIncludeAll() {
        QueryLevel first = getFirstLevel();
        return first != null && first.isIncludeAll();
    }
}
