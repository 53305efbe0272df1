/*
 * Holds an expand or collapse flag for a whole query level, together with the query that owns it.
 * The level is what get, getLevel and getField all return, so setReferenceId renames the id on
 * that same QueryLevel object.
 */
package com.brirenex.ji.adhoc_engine.query.expansion;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

import java.util.Map;

public class LevelExpansion implements Expandable<QueryLevel> {
    /**
     * The owning query, set only through setQuery and never by a constructor.
     */
    private AppQuery query;

    private boolean isExpanded;
    private QueryLevel level;

    public LevelExpansion() {
    }

    public LevelExpansion(boolean isExpanded, QueryLevel level) {
        setLevel(level);
        setExpanded(isExpanded);
    }

    /**
     * Looks the level up by name in the map. A name missing from the map leaves the level null,
     * and getReferenceId then returns null.
     */
    public LevelExpansion(Map<String, QueryLevel> factory, boolean isExpanded, String level) {
        this(isExpanded, factory.get(level));
    }

    /**
     * Leaves the flag at its default of false, which means collapsed.
     */
    public LevelExpansion(QueryLevel level) {
        setLevel(level);
    }

    @Override
    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    @Override
    public QueryLevel get() {
        return getLevel();
    }

    public QueryLevel getLevel() {
        return level;
    }

    public void setLevel(QueryLevel level) {
        this.level = level;
    }

    /**
     * True for the measures pseudo-level built by Fields.measureLevel, or for any other
     * LevelAggregationsRef; false when the level is null.
     */
    public boolean isAggregationLevel() {
        return level instanceof QueryLevel.LevelAggregationsRef;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LevelExpansion{");
        sb.append("isAggregationLevel=").append(isAggregationLevel());
        sb.append(", isExpanded=").append(isExpanded);
        sb.append(", level=").append(level);
        sb.append('}');
        return sb.toString();
    }


    @Override
    public QueryLevel getField() {
        return getLevel();
    }

    @Override
    public void setReferenceId(String newRefName) {
        // With no level set, the rename does nothing.
        if (getField() != null) {
            getField().setId(newRefName);
        }
    }

    @Override
    public String getReferenceId() {
        AppField field = getField();
        if (field != null) {
            return field.getId();
        }
        return null;
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
    }

}
