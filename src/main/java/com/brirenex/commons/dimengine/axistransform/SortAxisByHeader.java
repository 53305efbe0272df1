package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.xml.EasyXML;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Sorts the members of one level of the axis by their own values.
 */
public class SortAxisByHeader extends SimpleAxisTransformation {

    private QueryLevel queryLevel;
    private boolean ascending = true;
    private String levelName;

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

    /**
     * @return the name of the sorted level; a sort read from XML has the name alone until its level is set
     */
    @EasyXML.MapToAttribute
    public String getLevelName() {
        return queryLevel == null ? levelName : queryLevel.getName();
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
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

    @EasyXML.MapToAttribute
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
