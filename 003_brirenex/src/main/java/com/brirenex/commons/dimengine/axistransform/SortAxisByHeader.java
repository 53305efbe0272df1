package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Sorts the members of one level of the axis by their own values.
 */
public class SortAxisByHeader extends SimpleAxisTransformation {

    private QueryLevel queryLevel;
    private boolean ascending = true;

    public SortAxisByHeader() {
    }

    public SortAxisByHeader(QueryLevel queryLevel, boolean ascending) {
        this.queryLevel = queryLevel;
        this.ascending = ascending;
    }

    public QueryLevel getQueryLevel() {
        return queryLevel;
    }

    public void setQueryLevel(QueryLevel queryLevel) {
        this.queryLevel = queryLevel;
    }

    public String getLevelName() {
        return queryLevel == null ? null : queryLevel.getName();
    }

    /**
     * @return the name of the sorted level
     */
    public String getName() {
        return getLevelName();
    }

    @Override
    protected List<QueryLevel> getReferencedLevels() {
        return queryLevel == null ? Collections.<QueryLevel>emptyList() : Collections.singletonList(queryLevel);
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * @return true when the measures level is sorted (the measures by label)
     */
    public boolean isMeasuresLevelSorting() {
        return queryLevel != null && queryLevel.isMeasuresLevel();
    }

    @Override
    public Set<String> getFieldNamesUsed() {
        return getLevelName() == null ? super.getFieldNamesUsed() : Collections.singleton(getLevelName());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SortAxisByHeader)) return false;
        SortAxisByHeader other = (SortAxisByHeader) o;
        return ascending == other.ascending && (getLevelName() == null ? other.getLevelName() == null : getLevelName().equals(other.getLevelName()));
    }

    @Override
    public int hashCode() {
        return (getLevelName() == null ? 0 : getLevelName().hashCode()) * 2 + (ascending ? 1 : 0);
    }

    @Override
    public String toString() {
        return "SortAxisByHeader[" + getLevelName() + (ascending ? " asc" : " desc") + "]";
    }
}
