/*
 * Holds an expand or collapse flag for one member, named by a path with one entry per level on its
 * axis. When the query has a measures level, the path entry at that level's position names a
 * measure, and getField, getReferenceId and setReferenceId resolve or rewrite that entry. getField
 * must run first, because it fills in the cached position and the resolved field that the other
 * two read.
 */
package com.brirenex.ji.adhoc_engine.query.expansion;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;

import java.util.List;

public class MemberExpansion implements Expandable<List<String>> {
    private AppQuery query;
    private boolean isExpanded;
    private List<String> path;

    /**
     * Cached by getField once the measure entry resolves to a field. Once it is non-null, no later
     * lookup runs, so later changes to path or query are not reflected here.
     */
    private AppField aggregationField;
    /**
     * Index in path of the measures level on its axis. getField sets it even when the path is too
     * short to reach it.
     */
    private Integer aggregationsLevelPosition;

    public MemberExpansion() {
    }

    public MemberExpansion(boolean isExpanded, List<String> path) {
        this.isExpanded = isExpanded;
        this.path = path;
    }

    @Override
    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public List<String> getPath() {
        return path;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    @Override
    public List<String> get() {
        return getPath();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MemberExpansion{");
        sb.append("isExpanded=").append(isExpanded);
        sb.append(", path=").append(path);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public AppField getField() {
        if (aggregationField == null) {
            // Requires the owning query to be an AppMultiAxisQuery; any other query makes this
            // cast throw ClassCastException.
            AppMultiAxisQuery query = (AppMultiAxisQuery) getQuery();
            QueryLevel aggregationsLevel = query.getAggregationsLevel();
            if (aggregationsLevel == null) {
                return null;
            }
            LevelAxis levelAxis = query.findAxisByLevel(aggregationsLevel);
            // Example: with axis items [Region, Measures] the position is 1, so the path [East,
            // Sales] picks the measure Sales.
            aggregationsLevelPosition = levelAxis.getItemPosition(aggregationsLevel);
            if (aggregationsLevelPosition == null) {
                return null;
            } else if (path.size() > aggregationsLevelPosition) {
                String aggregationFieldName = path.get(aggregationsLevelPosition);
                aggregationField = query.findField(aggregationFieldName);
            }
        }
        return aggregationField;
    }

    @Override
    public void setReferenceId(String newRefName) {
        // Called only to fill in aggregationsLevelPosition; its return value is ignored.
        getField();
        if (aggregationsLevelPosition != null && path.size() > aggregationsLevelPosition) {
            // Replaces the measure name in place, so the path list must support set. The cached
            // aggregationField keeps its earlier value.
            path.set(aggregationsLevelPosition, newRefName);
        }
    }

    @Override
    public String getReferenceId() {
        // Null until getField has found the measures level on its axis, or when the path does not
        // reach that position.
        if (aggregationsLevelPosition != null && path.size() > aggregationsLevelPosition) {
            return path.get(aggregationsLevelPosition);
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
